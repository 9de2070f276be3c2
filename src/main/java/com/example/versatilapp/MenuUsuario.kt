/*
 * Shows the user name saved under "nombre" in MyPrefs, or an empty text if none is saved, and
 * offers logout.
 */
package com.example.versatilapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.versatilapp.databinding.ActivityMenuUsuarioBinding

class MenuUsuario : AppCompatActivity() {
    private lateinit var binding: ActivityMenuUsuarioBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMenuUsuarioBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvUsuario.text = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("nombre", "")

        // Cerrar sesión: Login queda como única pantalla
        binding.btnCerrarSesion.setOnClickListener {
            val intent = Intent(this, Login::class.java)
            // CLEAR_TASK only takes effect together with NEW_TASK; together they drop every
            // activity in the task, so Back cannot reach this menu.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
