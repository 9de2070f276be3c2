/*
 * Version text, read from the ERP or stored locally.
 */
package com.example.versatilapp.data

data class VersionData(val version: String)
