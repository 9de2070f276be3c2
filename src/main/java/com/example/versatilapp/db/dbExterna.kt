/*
 * Queries the store's ERP over JDBC. Every call opens a new connection through conectar, using the
 * configuration stored in SQLite, and closes it when done. Reads go through consultar on
 * Dispatchers.IO and map each row with a lambda. With no connection they return an empty list, and
 * insertInventario returns false. conectar writes its outcome to "timeOut", which Root reads after
 * getTerminales.
 */
package com.example.versatilapp.db

import android.content.Context
import com.example.versatilapp.data.AlmacenData
import com.example.versatilapp.data.ArticulosData
import com.example.versatilapp.data.CarritoData
import com.example.versatilapp.data.InventarioData
import com.example.versatilapp.data.InventariosDetalleData
import com.example.versatilapp.data.TerminalData
import com.example.versatilapp.data.UsuarioData
import com.example.versatilapp.data.VersionData
import com.example.versatilapp.data.VigenciaData
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.Statement
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Consultas al ERP de la tienda (MySQL o SQL Server) con la conexión guardada
class dbExterna(private val context: Context) {

    // Abre la conexión y guarda "timeOut": true si abrió, false si no
    private fun conectar(): Connection? {
        // The configuration is read on each call, so changes saved in Root apply to the next
        // query; use closes the helper afterwards.
        val datos = DataBaseHelper(context).use { it.getStoredDBData() }
        val conexion = try {
            // No saved configuration, or an engine other than the two below, gives null, and
            // "timeOut" is stored as false.
            when (datos?.nombremotor) {
                "mysql" -> {
                    // Loading the class registers the driver with DriverManager.
                    Class.forName("com.mysql.jdbc.Driver")
                    // connectTimeout is in milliseconds here, 5 seconds; jTDS loginTimeout below
                    // is in seconds, also 5.
                    DriverManager.getConnection(
                        "jdbc:mysql://${datos.servidor}:${datos.puerto}/${datos.basedatos}?useSSL=false&connectTimeout=5000",
                        datos.usuario, datos.password
                    )
                }
                "sqlserver" -> {
                    Class.forName("net.sourceforge.jtds.jdbc.Driver")
                    DriverManager.getConnection(
                        "jdbc:jtds:sqlserver://${datos.servidor}:${datos.puerto}/${datos.basedatos};loginTimeout=5",
                        datos.usuario, datos.password
                    )
                }
                else -> null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // commit writes synchronously, so callers that read the flag right after see this attempt.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("timeOut", conexion != null).commit()
        return conexion
    }

    // Ejecuta la consulta con sus parámetros y convierte cada fila; lista vacía sin conexión
    private suspend fun <T> consultar(sql: String, vararg parametros: Any, maxFilas: Int = 0, fila: (ResultSet) -> T): List<T> =
        withContext(Dispatchers.IO) {
            // Only a failed connection yields emptyList. SQL errors after connecting are not
            // caught here and reach the caller.
            conectar()?.use { con ->
                con.prepareStatement(sql).use { ps ->
                    ps.maxRows = maxFilas
                    // JDBC parameters are 1-based, so the first vararg goes to placeholder 1.
                    parametros.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
                    ps.executeQuery().use { rs ->
                        val lista = mutableListOf<T>()
                        while (rs.next()) lista.add(fila(rs))
                        lista
                    }
                }
            } ?: emptyList()
        }

    /**
     * Returns every row of the version table.
     */
    suspend fun getVersion(context: Context): List<VersionData> =
        consultar("SELECT ver_version FROM version") { VersionData(it.getString(1)) }

    // aiv_fecha es la fecha del servidor, no la del dispositivo
    private suspend fun vigencia(numCliente: String, sucursalId: Int): List<VigenciaData> =
        consultar(
            "SELECT lic_vigencia, CURRENT_TIMESTAMP FROM licencias WHERE lic_numcliente = ? AND suc_id = ?",
            numCliente, sucursalId
        ) { VigenciaData(it.getTimestamp(1), it.getTimestamp(2)) }

    /**
     * Runs the same query as getVigencia.
     */
    suspend fun getVigenciaOnly(numCliente: String, sucursalId: Int): List<VigenciaData> = vigencia(numCliente, sucursalId)

    suspend fun getVigencia(numCliente: String, sucursalId: Int): List<VigenciaData> = vigencia(numCliente, sucursalId)

    suspend fun getDatosUsuarios(context: Context): List<UsuarioData> =
        consultar("SELECT usu_id, usu_nombre FROM usuarios ORDER BY usu_id") {
            UsuarioData(it.getInt(1), it.getString(2))
        }

    // El ERP busca la contraseña del usuario; solo vuelve la que se escribió, y se compara exacta
    // porque el ERP puede no distinguir mayúsculas ni espacios finales
    suspend fun verificarPassword(userId: Int, password: String): Boolean =
        consultar("SELECT usu_password FROM usuarios WHERE usu_id = ? AND usu_password = ?", userId, password) {
            // No row, meaning an unknown user, a wrong password or no connection, gives false.
            it.getString(1)
        }.any { it == password }

    /**
     * Each matching row maps to true; any row at all grants the permission.
     */
    suspend fun tienePermiso(userId: Int, permiso: String, context: Context): Boolean =
        consultar("SELECT 1 FROM usuario_permisos WHERE usu_id = ? AND per_nombre = ?", userId, permiso) { true }.isNotEmpty()

    // Por nombre: LIKE sobre el nombre; por código: código o código alterno iguales (texto ya en minúsculas)
    suspend fun getArticulos(almacenId: Int, texto: String, limite: Int, porNombre: Boolean, context: Context, sucursalId: Int): List<ArticulosData> {
        // The pattern matches the text format described for inv_fechacaptura.
        val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        // Existence joins only when almacenId belongs to sucursalId; otherwise COALESCE gives 0.
        // The subquery takes the latest inventory date for the article in that warehouse, or null
        // if there is none.
        val sql = "SELECT a.art_id, a.art_codigo, a.art_codigoalterno, a.art_nombre, COALESCE(e.exi_existencia, 0), " +
            "(SELECT MAX(i.inv_fecha) FROM inventarios i JOIN inventarios_detalle d ON d.inv_id = i.inv_id " +
            "WHERE d.art_id = a.art_id AND i.alm_id = ?) " +
            "FROM articulos a LEFT JOIN existencias e ON e.art_id = a.art_id " +
            "AND e.alm_id = (SELECT alm_id FROM almacenes WHERE alm_id = ? AND suc_id = ?) " +
            (if (porNombre) "WHERE LOWER(a.art_nombre) LIKE ? " else "WHERE LOWER(a.art_codigo) = ? OR LOWER(a.art_codigoalterno) = ? ") +
            "ORDER BY a.art_nombre"
        // The order follows the placeholders: warehouse for the subquery, warehouse and branch for
        // the join, then the text. By name, "tor" becomes "%tor%" and matches any lowercased name
        // containing it. By code, the text fills both the code and the alternate-code
        // placeholders.
        val parametros: Array<Any> =
            if (porNombre) arrayOf(almacenId, almacenId, sucursalId, "%$texto%")
            else arrayOf(almacenId, almacenId, sucursalId, texto, texto)
        // limite becomes maxRows; procesarOperacion passes 5.
        return consultar(sql, *parametros, maxFilas = limite) {
            ArticulosData(
                it.getInt(1), it.getString(2), it.getString(3), it.getString(4), it.getFloat(5),
                it.getTimestamp(6)?.let { f -> formato.format(f) }
            )
        }
    }

    /**
     * Sorted by branch, then by terminal number.
     */
    suspend fun getTerminales(): List<TerminalData> =
        consultar(
            "SELECT t.suct_id, t.suct_numero, t.suct_letra, t.suct_observaciones, s.suc_id, s.suc_nombre " +
                "FROM sucursal_terminales t JOIN sucursales s ON s.suc_id = t.suc_id ORDER BY s.suc_id, t.suct_numero"
        ) { TerminalData(it.getInt(1), it.getInt(2), it.getString(3), it.getString(4), it.getInt(5), it.getString(6)) }

    suspend fun getAlmacenes(sucursalId: Int): List<AlmacenData> =
        consultar("SELECT alm_id, alm_nombre FROM almacenes WHERE suc_id = ? ORDER BY alm_id", sucursalId) {
            AlmacenData(it.getInt(1), it.getString(2))
        }

    // Guarda el inventario con su detalle y deja la existencia de cada artículo en su conteo
    suspend fun insertInventario(almacenId: Int, userId: Int, motivo: String, articulos: List<CarritoData>): Boolean =
        withContext(Dispatchers.IO) {
            // With autoCommit off, nothing is committed until con.commit() runs after every
            // article.
            conectar()?.use { con ->
                con.autoCommit = false
                // RETURN_GENERATED_KEYS lets the new inv_id be read back for the detail rows.
                val invId = con.prepareStatement(
                    "INSERT INTO inventarios (alm_id, usu_id, inv_motivo, inv_fecha) VALUES (?, ?, ?, CURRENT_TIMESTAMP)",
                    Statement.RETURN_GENERATED_KEYS
                ).use { ps ->
                    ps.setInt(1, almacenId); ps.setInt(2, userId); ps.setString(3, motivo)
                    ps.executeUpdate()
                    // The first generated key is the new inventory id.
                    ps.generatedKeys.use { rs -> rs.next(); rs.getInt(1) }
                }
                // Estas sentencias se cierran con la conexión
                val detalle = con.prepareStatement(
                    "INSERT INTO inventarios_detalle (inv_id, art_id, invd_operacion, invd_cantidad, invd_existencia, invd_conteo) " +
                        "VALUES (?, ?, ?, ?, ?, ?)"
                )
                val actualiza = con.prepareStatement("UPDATE existencias SET exi_existencia = ? WHERE alm_id = ? AND art_id = ?")
                val inserta = con.prepareStatement("INSERT INTO existencias (alm_id, art_id, exi_existencia) VALUES (?, ?, ?)")
                // Each cart item writes one detail row and then sets its warehouse existence to
                // conteo.
                articulos.forEach { a ->
                    detalle.setInt(1, invId); detalle.setInt(2, a.art_id); detalle.setInt(3, a.tipoOperacion)
                    detalle.setFloat(4, a.cantidad); detalle.setFloat(5, a.exi_existencia); detalle.setFloat(6, a.conteo)
                    detalle.executeUpdate()
                    // Sin fila de existencia se inserta
                    actualiza.setFloat(1, a.conteo); actualiza.setInt(2, almacenId); actualiza.setInt(3, a.art_id)
                    // executeUpdate returns the number of updated rows; 0 means the warehouse has
                    // no row for this article. For example, a new article counted at 7 gets an
                    // inserted row with 7.
                    if (actualiza.executeUpdate() == 0) {
                        inserta.setInt(1, almacenId); inserta.setInt(2, a.art_id); inserta.setFloat(3, a.conteo)
                        inserta.executeUpdate()
                    }
                }
                con.commit()
                // Returns true only after the commit. Exceptions propagate; MotivoDialogFragment
                // catches them.
                true
            } ?: false
        }

    suspend fun getInventarios(almacenId: Int): List<InventarioData> {
        // Inventory dates are shown to the minute.
        val formato = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return consultar(
            "SELECT i.inv_id, i.inv_fecha, u.usu_nombre, i.inv_motivo FROM inventarios i " +
                "JOIN usuarios u ON u.usu_id = i.usu_id WHERE i.alm_id = ? ORDER BY i.inv_fecha DESC, i.inv_id DESC",
            almacenId
        ) { InventarioData(it.getInt(1), formato.format(it.getTimestamp(2)), it.getString(3), it.getString(4)) }
    }

    /**
     * Ordered by invd_id, which keeps the insertion order of the lines.
     */
    suspend fun getDetalleInventario(invId: Int): List<InventariosDetalleData> =
        consultar(
            "SELECT d.inv_id, a.art_codigo, a.art_nombre, d.invd_operacion, d.invd_cantidad, d.invd_existencia, d.invd_conteo " +
                "FROM inventarios_detalle d JOIN articulos a ON a.art_id = d.art_id WHERE d.inv_id = ? ORDER BY d.invd_id",
            invId
        ) {
            InventariosDetalleData(it.getInt(1), it.getString(2), it.getString(3), it.getInt(4), it.getFloat(5), it.getFloat(6), it.getFloat(7))
        }
}
