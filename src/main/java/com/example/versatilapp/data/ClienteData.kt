/*
 * Client number kept in the single-row SQLite cliente table.
 */
package com.example.versatilapp.data

data class ClienteData(val numCliente: String)
