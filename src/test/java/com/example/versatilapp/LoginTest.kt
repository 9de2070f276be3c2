/*
 * Walks the screens from start-up to the warehouse choice under Robolectric, against the sample
 * ERP. Most tests seed the local configuration through Pruebas, build one activity, then build the
 * next from the intent it started, because Robolectric records started activities instead of
 * launching them. Timed steps are pushed forward by advancing the main looper's clock, and
 * asynchronous results are polled with esperar.
 */
package com.example.versatilapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.versatilapp.Pruebas.app
import com.example.versatilapp.Pruebas.dialogo
import com.example.versatilapp.Pruebas.esperar
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.list.AlmacenList
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Trabajos 1 a 6 y 14: del arranque a la elección del almacén, contra el ERP de ejemplo
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Removes the intent from the shadow's queue, so a second call returns the activity started
     * after it.
     */
    private fun siguiente(actividad: android.app.Activity): Intent = shadowOf(actividad).nextStartedActivity

    /**
     * Throws if nothing carries the tag or its dialog has not been created yet.
     */
    private fun dialogoDe(actividad: androidx.fragment.app.FragmentActivity, tag: String) =
        (actividad.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    @Test
    fun splashAbreLogin() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Advances the looper's clock past the splash delay instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Login::class.java.name, siguiente(splash).component?.className)
    }

    @Test
    fun guardarConfiguracionGuardaLaVersionYLoginLaMuestra() {
        val root = Robolectric.buildActivity(Root::class.java).setup().get()
        // Fills every field Root requires, pointing at the sample ERP on the configured port.
        mapOf(R.id.etServidor to "127.0.0.1", R.id.etPuerto to Pruebas.puerto, R.id.etBaseDatos to "erp",
            R.id.etUsuario to "versatil", R.id.etPassword to "versatil", R.id.etCliente to "1001")
            .forEach { (id, texto) -> root.findViewById<EditText>(id).setText(texto) }
        root.findViewById<View>(R.id.btnGuardar).performClick()

        val version = Robolectric.buildActivity(VersionSQLSERVER::class.java, siguiente(root)).setup().get()
        // The stored version row appears first; the confirmation only shows after the further
        // 4-second advance.
        esperar { DataBaseHelper(app).getStoredVERData() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val guardada = dialogoDe(version, "custom_dialog")
        assertEquals("CONFIGURACIÓN GUARDADA", guardada.findViewById<TextView>(R.id.statusTextView).text.toString())
        guardada.findViewById<View>(R.id.okButton).performClick()

        val login = Robolectric.buildActivity(Login::class.java, siguiente(version)).setup().get()
        assertEquals("VERSIÓN 5-23112023", login.binding.tvVersion.text.toString())
    }

    @Test
    fun versionGuardadaConLaAppEnSegundoPlanoSeAvisaAlVolver() {
        Pruebas.configurarErp()
        val controlador = Robolectric.buildActivity(VersionSQLSERVER::class.java).setup()
        esperar { DataBaseHelper(app).getStoredVERData() != null }
        // Moving to the background saves the instance state, after which a fragment transaction
        // can't be committed the usual way, so the confirmation has to wait for the return.
        controlador.pause().stop().saveInstanceState(Bundle())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Coming back must show the pending confirmation once the looper runs.
        controlador.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("CONFIGURACIÓN GUARDADA",
            dialogoDe(controlador.get(), "custom_dialog").findViewById<TextView>(R.id.statusTextView).text.toString())
    }

    @Test
    fun versionQueNoLlegaNoDaLaConfiguracionPorGuardada() {
        // Binding port 0 picks a free port and use closes it again, leaving a port where
        // connections are refused.
        val puertoCerrado = ServerSocket(0).use { it.localPort.toString() }
        DataBaseHelper(app).registerDB("mysql", "127.0.0.1", puertoCerrado, "erp", "versatil", "versatil")
        val version = Robolectric.buildActivity(VersionSQLSERVER::class.java).setup().get()
        esperar {
            // Each poll also advances the clock by a second, so any delayed work in the screen
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            dialogo(version.supportFragmentManager, "fallo_dialog") != null
        }
        assertEquals("PROBLEMAS OBTENIENDO LA VERSIÓN", dialogo(version.supportFragmentManager, "fallo_dialog"))
        // A failed fetch must not show the saved confirmation.
        assertNull(version.supportFragmentManager.findFragmentByTag("custom_dialog"))
    }

    @Test
    fun configuracionConCampoVacio() {
        val root = Robolectric.buildActivity(Root::class.java).setup().get()
        // All fields start empty, so saving straight away hits the empty-field check.
        root.findViewById<View>(R.id.btnGuardar).performClick()
        esperar { dialogo(root.supportFragmentManager, "status_dialog") != null }
        assertEquals("LLENA TODOS LOS CAMPOS", dialogo(root.supportFragmentManager, "status_dialog"))
    }

    @Test
    fun elegirTerminalLaMuestraEnLogin() {
        Pruebas.configurarErp()
        val root = Robolectric.buildActivity(Root::class.java).setup().get()
        val lista = root.findViewById<ListView>(R.id.lvTerminales)
        // The sample ERP has two terminals; position 1 is the second.
        esperar { (lista.adapter?.count ?: 0) == 2 }
        lista.performItemClick(null, 1, 1)
        esperar { root.supportFragmentManager.findFragmentByTag("terminal_dialog") != null }
        dialogoDe(root, "terminal_dialog").findViewById<View>(R.id.buttonPositive).performClick()

        val login = Robolectric.buildActivity(Login::class.java, siguiente(root)).setup().get()
        // Login shows the terminal chosen here, not the one Pruebas registered.
        assertEquals("TERMINAL 4B", login.binding.tvTerminal.text.toString())
    }

    @Test
    fun loginCargaUsuariosYRechazaLicenciaVencida() {
        Pruebas.configurarErp()
        // A version equal to the one getVersion returns in ErpTest, so the mismatch check passes.
        DataBaseHelper(app).registerVER("5-23112023")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        val usuario = login.binding.autoCompleteTextView
        esperar { usuario.adapter != null }
        // Built from the terminal Pruebas registered: number 3 and letter A joined, then its name
        // after the bar.
        assertEquals("TERMINAL 3A | CAJA PRINCIPAL", login.binding.tvTerminal.text.toString())
        assertEquals("LICENCIA VIGENTE HASTA 31-01-2024", login.binding.tvVigencia.text.toString())

        usuario.setText(usuario.adapter.getItem(0).toString())
        // The listener is called directly with null views because no dropdown is shown, so the
        // handler must work from the position alone.
        usuario.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("ANA", usuario.text.toString())

        // This is the password ErpTest accepts for user 1, the id Pruebas.sesion pairs with ANA,
        // so the rejection comes from the licence and not from the password.
        login.binding.etPass.setText("1234")
        login.binding.btnLogin.performClick()
        esperar { dialogo(login.supportFragmentManager, "status_dialog") != null }
        assertEquals("LICENCIA VENCIDA", dialogo(login.supportFragmentManager, "status_dialog"))
    }

    @Test
    fun loginConOtraVersionGuardada() {
        Pruebas.configurarErp()
        // A version different from the one the ERP reports triggers the mismatch warning and keeps
        // the login button disabled.
        DataBaseHelper(app).registerVER("4-01012020")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        esperar { dialogo(login.supportFragmentManager, "status_dialog") != null }
        assertEquals("TU VERSIÓN DE BASE DE DATOS NO COINCIDE, ACTUALIZA LA APP", dialogo(login.supportFragmentManager, "status_dialog"))
        assertFalse(login.binding.btnLogin.isEnabled)
    }

    @Test
    fun loginSinRed() {
        Pruebas.configurarErp()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // No esperar here: the failure dialog already exists when setup() returns, and both inputs
        // are disabled.
        assertEquals("NO HAY CONEXIÓN", dialogo(login.supportFragmentManager, "fallo_dialog"))
        assertFalse(login.binding.autoCompleteTextView.isEnabled)
        assertFalse(login.binding.etPass.isEnabled)
    }

    @Test
    fun almacenElegidoAbreHome() {
        Pruebas.configurarErp()
        // configurarErp stores branch 1, whose warehouses the list shows.
        Pruebas.sesion()
        val almacenes = Robolectric.buildActivity(AlmacenList::class.java).setup().get()
        val lista = almacenes.findViewById<ListView>(R.id.lvAlmacenes)
        esperar { (lista.adapter?.count ?: 0) == 2 }
        // Position 1 is the second warehouse, so the id saved is 2 and its name BODEGA.
        lista.performItemClick(null, 1, 1)

        val prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("almacenId", -1))
        assertEquals("BODEGA", prefs.getString("almacen", null))
        assertEquals(Home::class.java.name, siguiente(almacenes).component?.className)
    }

    @Test
    fun menuUsuarioCierraSesion() {
        Pruebas.sesion()
        val menu = Robolectric.buildActivity(MenuUsuario::class.java).setup().get()
        assertEquals("ANA", menu.findViewById<TextView>(R.id.tvUsuario).text.toString())
        // Logging out starts Login with FLAG_ACTIVITY_CLEAR_TASK, which empties the task, and
        // finishes the menu.
        menu.findViewById<View>(R.id.btnCerrarSesion).performClick()

        val intent = siguiente(menu)
        assertEquals(Login::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(menu.isFinishing)
    }
}
