package com.example.versatilapp

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.fragment.StatusDialogFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Lo que las pruebas de las pantallas comparten: el ERP de ejemplo y la espera del hilo principal
object Pruebas {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val puerto: String = System.getProperty("erp.port", "3307")

    // La configuración que guarda Root, apuntando al ERP de ejemplo, y la terminal elegida
    fun configurarErp() {
        val dbHelper = DataBaseHelper(app)
        dbHelper.registerDB("mysql", "127.0.0.1", puerto, "erp", "versatil", "versatil")
        dbHelper.registerCliente("1001")
        dbHelper.registerSucursal("1", "SUCURSAL CENTRO")
        dbHelper.registerTER(1, 3, "A", "CAJA PRINCIPAL")
    }

    // Las preferencias que escriben Login y AlmacenList
    fun sesion() {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
            .putInt("userId", 1).putString("nombre", "ANA")
            .putInt("almacenId", 1).putString("almacen", "ALMACEN GENERAL").commit()
    }

    // Corre el hilo principal hasta que se cumpla la condición (las consultas van en Dispatchers.IO)
    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15000
        while (!condicion()) {
            check(System.currentTimeMillis() < fin) { "tiempo agotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // Texto del diálogo de estado mostrado con esa etiqueta, o null
    fun dialogo(fm: FragmentManager, tag: String): String? =
        (fm.findFragmentByTag(tag) as? StatusDialogFragment)?.dialog
            ?.findViewById<TextView>(R.id.statusTextView)?.text?.toString()
}
