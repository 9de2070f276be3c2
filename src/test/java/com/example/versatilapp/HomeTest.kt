/*
 * Drives the Home screen under Robolectric against the sample ERP, starting from the stored
 * configuration and session preferences that Pruebas writes. Each test reaches the search
 * fragment, cart, history or user menu by clicking views, then polls with esperar until the
 * asynchronous result shows, reading dialog text by tag through dialogo. Local rows are checked
 * through DataBaseHelper and remote state through dbExterna calls run with runBlocking.
 */
package com.example.versatilapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.versatilapp.Pruebas.app
import com.example.versatilapp.Pruebas.dialogo
import com.example.versatilapp.Pruebas.esperar
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Trabajos 7 a 13 y 15: Home con las preferencias que escriben Login y AlmacenList, contra el ERP de ejemplo
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Kept so a test can recreate Home; home and productos resolve through it on every read, so
     * after recreate() they return the new instance.
     */
    private lateinit var controller: ActivityController<Home>
    private val home get() = controller.get()
    private val dbHelper get() = DataBaseHelper(app)
    /**
     * The cast throws if no fragment carries the "Productos" tag, so tests may only use it after
     * the wait in abrirHome.
     */
    private val productos get() = home.supportFragmentManager.findFragmentByTag("Productos") as Productos

    @Before
    fun abrirHome() {
        // Configuration and session must be written before setup(), because Home shows the stored
        // warehouse as soon as it opens.
        Pruebas.configurarErp()
        Pruebas.sesion()
        controller = Robolectric.buildActivity(Home::class.java).setup()
        // Tests touch the fragment's binding directly, so they start only once it is resumed.
        esperar { home.supportFragmentManager.findFragmentByTag("Productos")?.isResumed == true }
    }

    private fun clic(id: Int) = home.findViewById<View>(id).performClick()

    /**
     * Fetches the ERP row for a code the way ErpTest does, passing it in lower case with a one-row
     * cap; first() throws if the code is unknown.
     */
    private fun articulo(codigo: String) =
        runBlocking { dbExterna(app).getArticulos(1, codigo.lowercase(), 1, false, app, 1) }.first()

    // Busca el código como lo teclea el usuario y espera la hoja de cantidad
    private fun abrirHoja(codigo: String): View {
        // Passing true makes the SearchView submit the query as if the user pressed enter, unlike
        // the false used with the magnifier button.
        productos.binding.searchView.setQuery(codigo, true)
        esperar { productos.bottomSheetDialog?.isShowing == true }
        // The sheet's views live in its own window, so lookups go through its decor view; the
        // non-null assertions throw if the sheet or its window is missing.
        return productos.bottomSheetDialog!!.window!!.decorView
    }

    private fun operar(hoja: View, cantidad: String, boton: Int) {
        hoja.findViewById<EditText>(R.id.editTextCantidad).setText(cantidad)
        hoja.findViewById<View>(boton).performClick()
    }

    @Test
    fun busquedaPorNombreLista() {
        // Without submit the query only runs when the magnifier is pressed; "tornillo" matches two
        // articles in the sample data, as ErpTest also shows.
        productos.binding.searchView.setQuery("tornillo", false)
        productos.binding.btnLupa.performClick()
        esperar { productos.adapter.itemCount == 2 }
    }

    @Test
    fun codigoAbreHojaConExistenciaYFecha() {
        val hoja = abrirHoja("TOR001")
        assertEquals("TORNILLO HEXAGONAL 1/4", hoja.findViewById<TextView>(R.id.articulo_scan).text.toString())
        // The expected existence comes from the ERP instead of a literal; toInt() truncates, so
        // 150f prints as 150.
        assertEquals("EXISTENCIA ACTUAL: ${articulo("TOR001").exi_existencia.toInt()}", hoja.findViewById<TextView>(R.id.tvCantidad).text.toString())
        // El inventario de ejemplo es de hace dos días: fecha en negrita
        assertEquals(Typeface.BOLD, hoja.findViewById<TextView>(R.id.tvUltimoInv).typeface.style)
        hoja.findViewById<View>(R.id.mas).performClick()
        hoja.findViewById<View>(R.id.mas).performClick()
        hoja.findViewById<View>(R.id.menos).performClick()
        assertEquals("1", hoja.findViewById<EditText>(R.id.editTextCantidad).text.toString())
    }

    @Test
    fun escaneoPoneElCodigoYSuArticulo() {
        productos.binding.btnScanner.performClick()
        // The scanner is started for a result, and the shadow records that request without
        // launching anything.
        val escaner = shadowOf(home).nextStartedActivityForResult
        // Answering with the captured request intent lets the shadow match the original request
        // code; the scanned code travels under the ZXing scan result extra.
        shadowOf(home).receiveResult(escaner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "7501000000059"))
        esperar { productos.adapter.itemCount == 1 }
        assertEquals("7501000000059", productos.binding.searchView.query.toString())

        // The same request is answered again with an unknown code, which is reported by a status
        // dialog in the fragment's child manager.
        shadowOf(home).receiveResult(escaner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "NOEXISTE"))
        esperar { dialogo(productos.childFragmentManager, "status_dialog") == "ARTÍCULO NO ENCONTRADO" }
    }

    @Test
    fun operacionesGuardanElConteoYRechazanCantidadesInvalidas() {
        var hoja = abrirHoja("TOR002")
        operar(hoja, "0", R.id.btnSumar)
        esperar { dialogo(productos.childFragmentManager, "status_dialog") != null }
        assertEquals("LA CANTIDAD INGRESADA DEBE SER MAYOR QUE 0 Y EL ARTÍCULO DEBE SER VÁLIDO", dialogo(productos.childFragmentManager, "status_dialog"))
        (productos.childFragmentManager.findFragmentByTag("status_dialog") as DialogFragment).dismiss()
        operar(hoja, "1.2345", R.id.btnSumar)
        esperar { dialogo(productos.childFragmentManager, "status_dialog") == "LA CANTIDAD INGRESADA NO PUEDE TENER MÁS DE TRES DECIMALES." }

        val esperados = mutableMapOf<String, Float>()
        // Each pair names a code and the operation applied to it: add, subtract and replace.
        for ((codigo, boton) in listOf("TOR002" to R.id.btnSumar, "TUE001" to R.id.bntRestar, "CLA001" to R.id.btnSustituir)) {
            // Existence is read before the operation, as the base the stored result is compared
            // with.
            val existencia = articulo(codigo).exi_existencia
            // TOR002's sheet is still open from the rejected attempts, so only the other codes
            // open a new one.
            if (codigo != "TOR002") hoja = abrirHoja(codigo)
            operar(hoja, "2.5", boton)
            esperar { productos.bottomSheetDialog?.isShowing == false }
            // For an existence of 10, add stores 12.5, subtract 7.5, and replace 2.5 whatever the
            // existence was.
            esperados[codigo] = when (boton) { R.id.btnSumar -> existencia + 2.5f; R.id.bntRestar -> existencia - 2.5f; else -> 2.5f }
        }
        // Compared as a map keyed by code, so the order of rows in SQLite does not matter.
        assertEquals(esperados, dbHelper.obtenerArticulosDesdeSQLite().associate { it.art_codigo to it.conteo })
        assertEquals("", productos.binding.searchView.query.toString())
    }

    @Test
    fun articuloRepetidoNoSeAgrega() {
        // Puts the article in the local list first, so searching the same code hits the duplicate
        // check.
        dbHelper.insertArticulo(articulo("TOR001"), 1, 1f, 151f)
        productos.binding.searchView.setQuery("TOR001", true)
        esperar { dialogo(productos.childFragmentManager, "status_dialog") != null }
        assertEquals("EL ARTICULO YA EXISTE EN LA LISTA", dialogo(productos.childFragmentManager, "status_dialog"))
    }

    @Test
    fun carritoListaYElimina() {
        clic(R.id.btnCarro)
        esperar { dialogo(home.supportFragmentManager, "status_dialog") != null }
        assertEquals("NO HAY ARTICULOS CAPTURADOS", dialogo(home.supportFragmentManager, "status_dialog"))

        dbHelper.insertArticulo(articulo("TOR001"), 1, 1f, 151f)
        dbHelper.insertArticulo(articulo("MAR001"), 3, 10f, 10f)
        clic(R.id.btnCarro)
        esperar { home.findViewById<ListView>(R.id.lvCarrito)?.adapter?.count == 2 }
        // Row 0 must be TOR001, since after confirming only MAR001 is left in SQLite.
        home.findViewById<ListView>(R.id.lvCarrito).setItemChecked(0, true)
        clic(R.id.btnEliminar)
        // Deletion asks for confirmation in a dialog tagged "eliminar_dialog"; its positive button
        // completes it.
        esperar { home.supportFragmentManager.findFragmentByTag("eliminar_dialog") != null }
        (home.supportFragmentManager.findFragmentByTag("eliminar_dialog") as DialogFragment).dialog!!
            .findViewById<View>(R.id.buttonPositive).performClick()
        esperar { home.findViewById<ListView>(R.id.lvCarrito)?.adapter?.count == 1 }
        assertEquals(listOf("MAR001"), dbHelper.obtenerArticulosDesdeSQLite().map { it.art_codigo })
    }

    @Test
    fun enviarInventarioLoEscribeYHomeMuestraElResultado() {
        // Counted before sending so the check stays relative to whatever earlier runs left in the
        // ERP.
        val antes = runBlocking { dbExterna(app).getInventarios(1) }.size
        dbHelper.insertArticulo(articulo("DES001"), 3, 4f, 4f)
        clic(R.id.btnCarro)
        esperar { home.findViewById<View>(R.id.btnEnviar) != null }
        clic(R.id.btnEnviar)
        esperar { home.supportFragmentManager.findFragmentByTag("motivo_dialog") != null }
        val motivo = home.supportFragmentManager.findFragmentByTag("motivo_dialog") as DialogFragment
        motivo.dialog!!.findViewById<EditText>(R.id.etMotivo).setText("CONTEO DE PRUEBA")
        // Accepting the motive opens a second confirmation in the motive dialog's child manager,
        // and its accept sends the inventory.
        motivo.dialog!!.findViewById<View>(R.id.btnAceptar).performClick()
        esperar { motivo.childFragmentManager.findFragmentByTag("custom_dialog") != null }
        (motivo.childFragmentManager.findFragmentByTag("custom_dialog") as DialogFragment).dialog!!
            .findViewById<View>(R.id.btnAceptar).performClick()

        esperar { dialogo(home.supportFragmentManager, "exito_dialog") != null }
        assertEquals("INVENTARIO INGRESADO", dialogo(home.supportFragmentManager, "exito_dialog"))
        // A successful send empties the local list and swaps the container back to Productos.
        assertTrue(dbHelper.obtenerArticulosDesdeSQLite().isEmpty())
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragment_container) is Productos)
        val inventarios = runBlocking { dbExterna(app).getInventarios(1) }
        assertEquals(antes + 1, inventarios.size)
        // Relies on the ERP returning inventories newest first, so the new record leads the list.
        assertEquals("CONTEO DE PRUEBA", inventarios.first().inv_motivo)
    }

    @Test
    fun historialAbreElDetalle() {
        clic(R.id.btnHistorial)
        // A null adapter counts as zero rows; the elvis operator binds before the comparison.
        esperar { home.findViewById<ListView>(R.id.lvInventarios)?.adapter?.count ?: 0 > 0 }
        val lista = home.findViewById<ListView>(R.id.lvInventarios)
        // The trailing space keeps longer numbers starting with the same digits from matching;
        // first() throws if no row is found.
        val posicion = (0 until lista.count).first { lista.adapter.getItem(it).toString().startsWith("#12345 ") }
        lista.performItemClick(null, posicion, 0)
        // peek leaves the intent queued, so the next line can still take it.
        esperar { shadowOf(home).peekNextStartedActivity() != null }

        val detalle = Robolectric.buildActivity(detalleInventario::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The title groups the number's digits: 12345 becomes 12,345.
        assertEquals("INVENTARIO #12,345", detalle.findViewById<TextView>(R.id.tvInventario).text.toString())
        assertEquals(2, detalle.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        detalle.findViewById<View>(R.id.btnRegresa).performClick()
        assertTrue(detalle.isFinishing)
    }

    @Test
    fun homeMuestraAlmacenResultadoYFragmentoTrasRecrear() {
        // The header is built from the warehouse name written by Pruebas.sesion.
        assertEquals("ALMACEN: ALMACEN GENERAL", home.findViewById<TextView>(R.id.tvAlm).text.toString())
        clic(R.id.btnMenuUser)
        assertEquals(MenuUsuario::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        clic(R.id.btnHistorial)
        assertEquals("INVENTARIOS", home.findViewById<TextView>(R.id.tvAlm).text.toString())
        // commit() writes synchronously, so the value is stored before Home is recreated and reads
        // it; 0 leads to the failure dialog.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("resultadoInventario", 0).commit()
        esperar { home.supportFragmentManager.findFragmentById(R.id.fragment_container) is Inventario }
        // The new instance reports the stored result and keeps Inventario in the container.
        controller.recreate()
        esperar { dialogo(home.supportFragmentManager, "fallo_dialog") != null }
        assertEquals("INVENTARIO NO INGRESADO", dialogo(home.supportFragmentManager, "fallo_dialog"))
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragment_container) is Inventario)
    }

    @Test
    fun perderYRecuperarLaRed() {
        val hoja = abrirHoja("TUE001")
        val conectividad = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = shadowOf(conectividad)
        val activa = conectividad.activeNetworkInfo
        red.setActiveNetworkInfo(null)
        // Robolectric delivers this broadcast to registered receivers, and the app reacts to this
        // connectivity action.
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        esperar { dialogo(productos.childFragmentManager, "fallo_dialog") != null }
        assertEquals("NO HAY CONEXIÓN", dialogo(productos.childFragmentManager, "fallo_dialog"))
        // Losing the network closes the quantity sheet and clears the search box as well as
        // showing the failure dialog.
        assertFalse(productos.bottomSheetDialog!!.isShowing)
        assertEquals("", productos.binding.searchView.query.toString())

        red.setActiveNetworkInfo(activa)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // Recovery is announced by a different dialog, tagged "custom_dialog_tag", whose text sits
        // in tvMessage, so dialogo cannot read it.
        esperar { productos.childFragmentManager.findFragmentByTag("custom_dialog_tag") != null }
        assertEquals("¡LA CONEXIÓN DE RED SE HA RESTABLECIDO!",
            (productos.childFragmentManager.findFragmentByTag("custom_dialog_tag") as DialogFragment).dialog!!
                .findViewById<TextView>(R.id.tvMessage).text.toString())
    }
}
