package com.example.versatilapp.data

data class ArticulosData(
    val art_id: Int,
    val art_codigo: String,
    val art_codigoalterno: String?,
    val art_nombre: String,
    val exi_existencia: Float,
    // Fecha del último inventario del artículo en el almacén, "yyyy-MM-dd HH:mm:ss.SSS"
    val inv_fechacaptura: String?
)
