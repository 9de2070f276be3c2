/*
 * Warehouse id and name, as returned by getAlmacenes.
 */
package com.example.versatilapp.data

data class AlmacenData(val alm_id: Int, val alm_nombre: String)
