/*
 * Keeps local state in SQLite database version 1: five configuration tables meant to hold one row
 * each, plus the articulos cart. Configuration writes go through reemplazar, which deletes and
 * inserts inside a transaction, and reads go through leer, which takes the first row. Cart rows
 * are appended with an autoincrement id that fixes the capture order. All reads pick columns by
 * position, so they depend on the column order declared in onCreate.
 */
package com.example.versatilapp.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.versatilapp.data.ArticulosData
import com.example.versatilapp.data.CarritoData
import com.example.versatilapp.data.ClienteData
import com.example.versatilapp.data.DBData
import com.example.versatilapp.data.SucursalData
import com.example.versatilapp.data.TerminalData
import com.example.versatilapp.data.VersionData

// Configuración de la app y carrito de artículos en SQLite
class DataBaseHelper(context: Context) : SQLiteOpenHelper(context, "versatilapp.db", null, 1) {

    /**
     * Column order matters: every getter reads by index. The cart's column 0 is id, so cart fields
     * start at index 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sucursal (id INTEGER, nombre TEXT)")
        db.execSQL("CREATE TABLE terminal (suct_id INTEGER, suct_numero INTEGER, suct_letra TEXT, suct_observaciones TEXT)")
        db.execSQL("CREATE TABLE version (version TEXT)")
        db.execSQL("CREATE TABLE cliente (numCliente TEXT)")
        db.execSQL("CREATE TABLE conexion (nombremotor TEXT, servidor TEXT, puerto TEXT, basedatos TEXT, usuario TEXT, password TEXT)")
        db.execSQL(
            "CREATE TABLE articulos (id INTEGER PRIMARY KEY AUTOINCREMENT, art_id INTEGER, art_codigo TEXT, " +
                "art_codigoalterno TEXT, art_nombre TEXT, exi_existencia REAL, tipoOperacion INTEGER, cantidad REAL, conteo REAL)"
        )
    }

    /**
     * Any version change drops every table, cart and configuration included, and recreates them
     * empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        listOf("sucursal", "terminal", "version", "cliente", "conexion", "articulos").forEach {
            db.execSQL("DROP TABLE IF EXISTS $it")
        }
        onCreate(db)
    }

    // Tablas de un solo registro: borra y vuelve a insertar
    private fun reemplazar(tabla: String, valores: ContentValues) {
        val db = writableDatabase
        // The delete and the insert commit together. If an exception skips
        // setTransactionSuccessful, endTransaction rolls back and the previous row stays.
        db.beginTransaction()
        try {
            db.delete(tabla, null, null)
            db.insert(tabla, null, valores)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Lee el primer registro de la tabla, o null
    private fun <T> leer(tabla: String, seleccion: String?, args: Array<String>?, fila: (Cursor) -> T): T? =
        readableDatabase.query(tabla, null, seleccion, args, null, null, null).use { c -> if (c.moveToFirst()) fila(c) else null }

    /**
     * A non-numeric id makes toInt throw; a null id stores NULL.
     */
    fun registerSucursal(id: String?, nombre: String?) =
        reemplazar("sucursal", ContentValues().apply { put("id", id?.toInt()); put("nombre", nombre) })

    fun getStoredSUCData(): SucursalData? =
        leer("sucursal", null, null) { SucursalData(it.getInt(0), it.getString(1)) }

    fun registerTER(suct_id: Int?, suct_numero: Int?, suct_letra: String?, suct_observaciones: String?) =
        reemplazar("terminal", ContentValues().apply {
            put("suct_id", suct_id); put("suct_numero", suct_numero)
            put("suct_letra", suct_letra); put("suct_observaciones", suct_observaciones)
        })

    fun getStoredTerminalData(): TerminalData? =
        leer("terminal", null, null) { TerminalData(it.getInt(0), it.getInt(1), it.getString(2) ?: "", it.getString(3) ?: "") }

    fun registerVER(version: String) = reemplazar("version", ContentValues().apply { put("version", version) })

    /**
     * Returns whatever version is stored, unlike getStoredVersionData, which returns a row only on
     * an exact match.
     */
    fun getStoredVERData(): VersionData? = leer("version", null, null) { VersionData(it.getString(0)) }

    // La versión guardada solo si es igual a la dada
    fun getStoredVersionData(version: String): VersionData? =
        leer("version", "version = ?", arrayOf(version)) { VersionData(it.getString(0)) }

    /**
     * Replaces the only client row.
     */
    fun registerCliente(numCliente: String) = reemplazar("cliente", ContentValues().apply { put("numCliente", numCliente) })

    fun getStoredClienteData(): ClienteData? = leer("cliente", null, null) { ClienteData(it.getString(0)) }

    /**
     * Replaces the single connection row; conectar reads it back on every query.
     */
    fun registerDB(nombremotor: String, servidor: String, puerto: String, basedatos: String, usuario: String, password: String) =
        reemplazar("conexion", ContentValues().apply {
            put("nombremotor", nombremotor); put("servidor", servidor); put("puerto", puerto)
            put("basedatos", basedatos); put("usuario", usuario); put("password", password)
        })

    /**
     * Field order follows the conexion columns: engine, server, port, database, user, password.
     */
    fun getStoredDBData(): DBData? = leer("conexion", null, null) {
        DBData(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
    }

    // Carrito
    fun insertArticulo(articulo: ArticulosData, tipoOperacion: Int, cantidad: Float, conteo: Float) {
        // Each call appends a new row, even for an article already in the cart; repeated captures
        // are not merged.
        writableDatabase.insert("articulos", null, ContentValues().apply {
            put("art_id", articulo.art_id); put("art_codigo", articulo.art_codigo)
            put("art_codigoalterno", articulo.art_codigoalterno); put("art_nombre", articulo.art_nombre)
            // exi_existencia is the existence at capture time, which insertInventario later stores
            // as invd_existencia.
            put("exi_existencia", articulo.exi_existencia); put("tipoOperacion", tipoOperacion)
            put("cantidad", cantidad); put("conteo", conteo)
        })
    }

    // Artículos del carrito en orden de captura
    fun obtenerArticulosDesdeSQLite(): List<CarritoData> =
        readableDatabase.query("articulos", null, null, null, null, null, "id").use { c ->
            val lista = mutableListOf<CarritoData>()
            // The cursor starts before the first row, so an empty table gives an empty list.
            while (c.moveToNext()) {
                lista.add(
                    CarritoData(
                        c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getFloat(5), c.getInt(6), c.getFloat(7), c.getFloat(8)
                    )
                )
            }
            lista
        }

    fun deleteProductsByCodigo(codigos: ArrayList<String>) {
        // Each code deletes all of its rows; codes that are not present delete nothing.
        codigos.forEach { writableDatabase.delete("articulos", "art_codigo = ?", arrayOf(it)) }
    }

    fun deleteDataTableArticulo() {
        // Empties the cart completely.
        writableDatabase.delete("articulos", null, null)
    }
}
