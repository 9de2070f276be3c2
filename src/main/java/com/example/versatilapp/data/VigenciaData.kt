package com.example.versatilapp.data

import java.util.Date

// aiv_fecha es la fecha actual del servidor de base de datos
data class VigenciaData(val aiv_vigencia: Date, val aiv_fecha: Date)
