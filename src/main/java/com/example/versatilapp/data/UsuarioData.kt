/*
 * ERP user id and name, read by getDatosUsuarios.
 */
package com.example.versatilapp.data

data class UsuarioData(val id: Int, val nombre: String)
