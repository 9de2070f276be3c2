/*
 * One inventory header; getInventarios formats inv_fecha to minutes.
 */
package com.example.versatilapp.data

data class InventarioData(val inv_id: Int, val inv_fecha: String, val usu_nombre: String, val inv_motivo: String)
