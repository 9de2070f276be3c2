package com.example.versatilapp.data

// Artículo capturado: tipoOperacion 1 Sumar, 2 Restar, 3 Sustituir; conteo es la cantidad que queda
data class CarritoData(
    val art_id: Int,
    val art_codigo: String,
    val art_codigoalterno: String?,
    val art_nombre: String,
    val exi_existencia: Float,
    val tipoOperacion: Int,
    val cantidad: Float,
    val conteo: Float
)
