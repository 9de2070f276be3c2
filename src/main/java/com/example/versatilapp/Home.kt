/*
 * Main screen: reads the warehouse and the last inventory result from the "MyPrefs" preferences,
 * shows a one-time success or failure dialog for that result, and hosts the Productos, Carrito and
 * Inventario fragments in one container. The buttons swap fragments through openFragment. The
 * current fragment's tag is saved in onSaveInstanceState so the same screen is rebuilt after
 * recreation. The cart button checks SQLite first and opens Carrito only when articles exist.
 */
package com.example.versatilapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.example.versatilapp.databinding.ActivityHomeBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import com.example.versatilapp.fragment.ExitoDialogFragment
import com.example.versatilapp.fragment.FalloDialogFragment
import com.example.versatilapp.fragment.MotivoDialogFragment
import com.example.versatilapp.fragment.StatusDialogFragment

class Home : AppCompatActivity(), MotivoDialogFragment.OnFragmentInteractionListener {

  private lateinit var binding: ActivityHomeBinding
  private var almacen = ""
  private var almacenId = -1
  private var userId = -1
  private var nombre = ""
  private var resuInve = 0
  /**
   * Text shown when the cart has no articles; it is used for both a new status dialog and a
   * restored one.
   */
  private var textoNoArt = "NO HAY ARTICULOS CAPTURADOS"
  private lateinit var dbHelper : DataBaseHelper

  private lateinit var dbExterna: dbExterna

  private lateinit var fragmentManager: FragmentManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)


    binding = ActivityHomeBinding.inflate(layoutInflater)
    setContentView(binding.root)
    setSupportActionBar(binding.toolbar)

    // Inicializar DataBaseHelper
    dbHelper = DataBaseHelper(this)
    dbExterna = dbExterna(this)

    val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
    almacenId = sharedPreferences.getInt("almacenId", -1)
    // The "almacen" and "nombre" keys must already be stored, since the !! throws when getString
    // returns null.
    almacen = sharedPreferences.getString("almacen", null)!!
    userId = sharedPreferences.getInt("userId", -1)
    nombre = sharedPreferences.getString("nombre", null)!!
    resuInve = sharedPreferences.getInt("resultadoInventario", -1)

    val dialog = ExitoDialogFragment()
    val dialogFallo = FalloDialogFragment()

    val editor = sharedPreferences.edit()

    // After recreation the fragment manager restores a status dialog that was showing, found by
    // its tag, and its text is set again here.
    val statusDialogFragment =
            supportFragmentManager.findFragmentByTag("status_dialog") as? StatusDialogFragment
    if (statusDialogFragment != null) {
      statusDialogFragment.setStatusText(textoNoArt)
    }

    // Every branch stores 3, so a result dialog appears only once: on the next launch resuInve is
    // 3 and falls to the else branch. Example: a saved 1 shows the success dialog, clears the
    // article table, then saves 3.
    when (resuInve) {
      0 -> { // No ingresando inventario en carrito

        dialogFallo.setStatusText("INVENTARIO NO INGRESADO")
        dialogFallo.show(supportFragmentManager, "fallo_dialog")
        editor.putInt("resultadoInventario", 3)
      }
      1 -> { // Inventario ingresado en carrito

        dialog.setStatusText("INVENTARIO INGRESADO")
        dialog.show(supportFragmentManager, "exito_dialog")
        editor.putInt("resultadoInventario", 3)

        // The inventory was accepted, so the captured articles are cleared from the local table.
        dbHelper.deleteDataTableArticulo()
      }
      else -> { // Estado por defecto
        editor.putInt("resultadoInventario", 3)
      }
    }

    editor.apply()
    binding.tvAlm.text = "ALMACEN: " + almacen
    title = ""
    binding.btnProductos.setOnClickListener {
      openFragment(Productos(), Productos::class.java.simpleName)
      binding.tvAlm.text = "ALMACEN: " + almacen
    }

    binding.btnCarro.setOnClickListener {
      // Obtener la lista de artículos desde SQLite
      val listaArticulos = dbHelper.obtenerArticulosDesdeSQLite()

      if (listaArticulos.isEmpty()) {
        // El carrito está vacío
        val statusDialogFragment = StatusDialogFragment()
        statusDialogFragment.setStatusText(textoNoArt)
        statusDialogFragment.show(supportFragmentManager, "status_dialog")
      } else {
        // Hay productos en el carrito
        openFragment(Carrito(), Carrito::class.java.simpleName)
        binding.tvAlm.text = "ALMACEN: " + almacen
      }
    }

    binding.btnHistorial.setOnClickListener {
      openFragment(Inventario(), Inventario::class.java.simpleName)
      binding.tvAlm.text = "INVENTARIOS"
    }

    binding.btnMenuUser.setOnClickListener {
      val intent = Intent(this, MenuUsuario::class.java)
      startActivity(intent)
    }

    // This must be assigned before the openFragment calls below, which use this field.
    fragmentManager = supportFragmentManager

    if (savedInstanceState != null) {
      val fragmentTag = savedInstanceState.getString("CURRENT_FRAGMENT")
      fragmentTag?.let {
        val fragment = fragmentManager.findFragmentByTag(it)
        // The restored fragment is put back by replacing the container with itself under the same
        // tag.
        fragment?.let { fragment -> openFragment(fragment, it) }
      }
    } else {
      openFragment(Productos(), Productos::class.java.simpleName)
    }
  }

  /**
   * This replaces whatever is in the container without adding to the back stack, so Back does not
   * return to the previous fragment.
   */
  private fun openFragment(fragment: Fragment, tag: String) {
    fragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .commit()
  }

  /**
   * Opens Login and finishes this activity so it is not left beneath it.
   */
  private fun exit() {
    val intent = Intent(applicationContext, Login::class.java)
    startActivity(intent)
    finish()
  }

  private fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
  }

  /**
   * Called by MotivoDialogFragment through its listener interface.
   */
  override fun onSwitchToProductos() {
    // Reemplaza el fragmento actual por el de Productos
    openFragment(Productos(), Productos::class.java.simpleName)
  }


  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // The tag is the fragment's simple class name given in openFragment, which onCreate looks up
    // again on recreation.
    val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
    currentFragment?.let {
      outState.putString("CURRENT_FRAGMENT", it.tag)
    }
  }

}
