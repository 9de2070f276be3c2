package com.example.versatilapp.data

// suc_id y suc_nombre solo vienen de la lista de terminales del ERP
data class TerminalData(
    val suct_id: Int,
    val suct_numero: Int,
    val suct_letra: String,
    val suct_observaciones: String,
    val suc_id: Int = -1,
    val suc_nombre: String = ""
)
