/*
 * Saved ERP connection; conectar uses nombremotor to pick the JDBC driver.
 */
package com.example.versatilapp.data

data class DBData(
    val nombremotor: String,
    val servidor: String,
    val puerto: String,
    val basedatos: String,
    val usuario: String,
    val password: String
)
