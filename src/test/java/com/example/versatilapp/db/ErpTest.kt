/*
 * Checks the local SQLite helper and the external ERP queries directly, with each test starting
 * from a connection registered to the sample ERP. Remote calls run inside runBlocking, and the
 * helper is closed after every test.
 */
package com.example.versatilapp.db

import android.content.Context
import com.example.versatilapp.data.ArticulosData
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Contra el ERP de ejemplo (src/main/sql) en 127.0.0.1 y el puerto erp.port
@RunWith(RobolectricTestRunner::class)
class ErpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val puerto = System.getProperty("erp.port", "3307")
    private lateinit var dbHelper: DataBaseHelper
    private lateinit var externa: dbExterna

    /**
     * The connection is registered before dbExterna is built.
     */
    @Before
    fun configurar() {
        dbHelper = DataBaseHelper(app)
        dbHelper.registerDB("mysql", "127.0.0.1", puerto, "erp", "versatil", "versatil")
        externa = dbExterna(app)
    }

    @After
    fun cerrar() = dbHelper.close()

    /**
     * Defaults to false when the flag was never written.
     */
    private fun timeOut() = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("timeOut", false)

    @Test
    fun versionGuardada() {
        // Starts empty; getStoredVersionData returns the row only when the given version equals
        // the stored one.
        assertNull(dbHelper.getStoredVERData())
        assertNull(dbHelper.getStoredVersionData("5-23112023"))
        dbHelper.registerVER("5-23112023")
        assertEquals("5-23112023", dbHelper.getStoredVERData()?.version)
        assertNull(dbHelper.getStoredVersionData("6-01012025"))
        assertEquals("5-23112023", dbHelper.getStoredVersionData("5-23112023")?.version)
    }

    @Test
    fun borraDelCarritoSoloLosCodigosDados() {
        listOf("TOR001", "TOR002", "TUE001").forEachIndexed { i, codigo ->
            dbHelper.insertArticulo(ArticulosData(i + 1, codigo, null, "ARTICULO $codigo", 10f, null), 1, 1f, 11f)
        }
        // Only the listed codes are removed; ids 1 to 3 come from the index, and TOR002 survives.
        dbHelper.deleteProductsByCodigo(arrayListOf("TOR001", "TUE001"))
        assertEquals(listOf("TOR002"), dbHelper.obtenerArticulosDesdeSQLite().map { it.art_codigo })
    }

    @Test
    fun buscaArticulos() = runBlocking<Unit> {
        val porNombre = externa.getArticulos(1, "tornillo", 5, true, app, 1)
        // Name search returns its matches in this order, and the third argument caps the rows, as
        // 1 leaving a single row shows.
        assertEquals(listOf("TOR001", "TOR002"), porNombre.map { it.art_codigo })
        assertEquals(150f, porNombre[0].exi_existencia)
        // Code and barcode searches go through the same call with the fourth argument false.
        assertEquals(listOf("TOR001"), externa.getArticulos(1, "tor001", 5, false, app, 1).map { it.art_codigo })
        assertEquals(listOf("TUE001"), externa.getArticulos(1, "7501000000035", 5, false, app, 1).map { it.art_codigo })
        assertEquals(1, externa.getArticulos(1, "tornillo", 1, true, app, 1).size)
    }

    @Test
    fun permisoHacerInventarios() = runBlocking<Unit> {
        assertTrue(externa.tienePermiso(1, "hacerinventarios", app))
        assertFalse(externa.tienePermiso(3, "hacerinventarios", app))
    }

    @Test
    fun passwordSeComparaEnElErp() = runBlocking<Unit> {
        // Checked against the ERP, not the local database.
        assertTrue(externa.verificarPassword(1, "1234"))
        assertFalse(externa.verificarPassword(1, "abcd"))
        assertFalse(externa.verificarPassword(2, "ABCD"))
    }

    @Test
    fun licenciaDeEjemploVencida() = runBlocking<Unit> {
        val vigencia = externa.getVigencia("1001", 1).single()
        // The sample licence's date is later than its validity, which is the expired licence
        // LoginTest expects.
        assertTrue(vigencia.aiv_fecha > vigencia.aiv_vigencia)
    }

    @Test
    fun timeOutSegunConexion() = runBlocking<Unit> {
        assertEquals(listOf("5-23112023"), externa.getVersion(app).map { it.version })
        // getVersion sets the timeOut flag to true after a successful fetch.
        assertTrue(timeOut())
        // A port freed right away refuses the connection, so the fetch returns empty and the flag
        // turns false.
        val libre = ServerSocket(0).use { it.localPort }
        dbHelper.registerDB("mysql", "127.0.0.1", libre.toString(), "erp", "versatil", "versatil")
        assertTrue(externa.getVersion(app).isEmpty())
        assertFalse(timeOut())
    }
}
