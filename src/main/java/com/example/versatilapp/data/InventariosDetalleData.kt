/*
 * One inventory line from the ERP; it is Serializable so a list can travel as an Intent extra.
 */
package com.example.versatilapp.data

import java.io.Serializable

data class InventariosDetalleData(
    val inv_idinventario: Int,
    val art_codigo: String,
    val art_nombre: String,
    val invd_operacion: Int,
    val invd_cantidad: Float,
    val invd_existencia: Float,
    val invd_conteo: Float
) : Serializable
