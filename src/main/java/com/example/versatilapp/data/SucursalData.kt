/*
 * Branch id and name from the SQLite sucursal table.
 */
package com.example.versatilapp.data

data class SucursalData(val id: Int, val nombre: String)
