package com.example.versatilapp

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.example.versatilapp.databinding.ActivityVersionSqlserverBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import com.example.versatilapp.fragment.BDExitoDialogFragment
import com.example.versatilapp.fragment.FalloDialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VersionSQLSERVER : AppCompatActivity() {
    private lateinit var binding: ActivityVersionSqlserverBinding

    private lateinit var dbHelper: DataBaseHelper
    private lateinit var dbExterna: dbExterna

    /**
     * Stays empty until a fetch returns at least one element.
     */
    private var VER: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVersionSqlserverBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dbHelper = DataBaseHelper(this)
        dbExterna = dbExterna(this)
        // The coroutine is bound to this activity's lifecycle and is cancelled when the activity
        // is destroyed.
        lifecycleScope.launch {
            // Mostrar el ProgressBar antes de obtener la versión
            binding.progressBar.visibility = android.view.View.VISIBLE

            try {
                // Enviar a obtener la versión
                val versiones = dbExterna.getVersion(this@VersionSQLSERVER)
                // An empty result registers nothing and leaves VER empty, so the failure dialog follows.
                if (versiones.isNotEmpty()) {
                    // The version texts are joined with single spaces, so versions "3" and "1" become "3 1".
                    VER = versiones.joinToString(" ") { elemento -> elemento.version }
                    dbHelper.registerVER(VER)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    this@VersionSQLSERVER,"PROBLEMAS OBTENIENDO LA VERSIÓN: ${e.message}", Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Esperar 4 segundos antes de ocultar el ProgressBar
                delay(4000) // 4 segundos
                // The finally block runs after success, an empty result or a caught exception. The
                // saved dialog appears only once a version was registered, and either dialog waits
                // until the activity is started again, as showing it after the state was saved throws.
                binding.progressBar.visibility = android.view.View.GONE
                whenStarted {
                    if (VER.isNotEmpty()) {
                        BDExitoDialogFragment.newInstance("CONFIGURACIÓN GUARDADA")
                            .show(supportFragmentManager, "custom_dialog")
                    } else {
                        val falloDialog = FalloDialogFragment()
                        falloDialog.setStatusText("PROBLEMAS OBTENIENDO LA VERSIÓN")
                        falloDialog.show(supportFragmentManager, "fallo_dialog")
                    }
                }
            }
        }
    }
}
