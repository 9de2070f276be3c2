/*
 * Stores the ERP connection and client number in SQLite, then opens VersionSQLSERVER. At the same
 * time it loads terminals from the ERP with whatever connection was stored before this screen
 * opened. A tapped terminal opens a confirmation dialog that carries all of its fields.
 */
package com.example.versatilapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.versatilapp.databinding.ActivityRootBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import com.example.versatilapp.fragment.CustomDialogFragmentTerminal
import com.example.versatilapp.fragment.FalloDialogFragment
import com.example.versatilapp.fragment.StatusDialogFragment
import kotlinx.coroutines.launch

// Configuración: conexión al ERP, número de cliente y terminal
class Root : AppCompatActivity() {
    private lateinit var binding: ActivityRootBinding
    private lateinit var dbHelper: DataBaseHelper
    private lateinit var dbExterna: dbExterna

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRootBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dbHelper = DataBaseHelper(this)
        dbExterna = dbExterna(this)

        binding.btnGuardar.setOnClickListener {
            // The order of these fields fixes the indices used below: 0 server, 1 port, 2
            // database, 3 user, 4 password, 5 client.
            val campos = listOf(binding.etServidor, binding.etPuerto, binding.etBaseDatos,
                binding.etUsuario, binding.etPassword, binding.etCliente).map { it.text.toString().trim() }
            // Every field, the password included, must be non-blank after trimming.
            if (campos.any { it.isEmpty() }) {
                val statusDialog = StatusDialogFragment()
                statusDialog.setStatusText("LLENA TODOS LOS CAMPOS")
                statusDialog.show(supportFragmentManager, "status_dialog")
            } else {
                // The spinner text becomes nombremotor. conectar only opens a connection for
                // "mysql" or "sqlserver".
                dbHelper.registerDB(binding.spMotor.selectedItem.toString(), campos[0], campos[1], campos[2], campos[3], campos[4])
                dbHelper.registerCliente(campos[5])
                // VersionSQLSERVER lee y guarda la versión del ERP con la conexión nueva
                startActivity(Intent(this, VersionSQLSERVER::class.java))
            }
        }

        // Terminales de las sucursales del ERP
        lifecycleScope.launch {
            // Calls conectar, which writes "timeOut", so the preference read next reflects this
            // attempt.
            val terminales = dbExterna.getTerminales()
            // A false value, meaning no connection opened, shows the dialog. The list is still
            // set, and it is empty in that case.
            if (!getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("timeOut", false)) {
                val falloDialog = FalloDialogFragment()
                falloDialog.setStatusText("NO HAY CONEXIÓN")
                falloDialog.show(supportFragmentManager, "fallo_dialog")
            }
            // this@Root is needed because plain this inside launch is the CoroutineScope.
            binding.lvTerminales.adapter = ArrayAdapter(this@Root, android.R.layout.simple_list_item_1,
                terminales.map { "${it.suc_nombre} | TERMINAL ${it.suct_numero}${it.suct_letra} ${it.suct_observaciones}" })
            binding.lvTerminales.setOnItemClickListener { _, _, position, _ ->
                val t = terminales[position]
                // The branch id and name come from the ERP join in getTerminales, not from the
                // defaults in TerminalData.
                CustomDialogFragmentTerminal.newInstance("TERMINAL", "¿USAR LA TERMINAL ${t.suct_numero}${t.suct_letra} DE ${t.suc_nombre}?",
                    t.suc_id, t.suc_nombre, t.suct_id, t.suct_numero, t.suct_letra, t.suct_observaciones)
                    .show(supportFragmentManager, "terminal_dialog")
            }
        }
    }
}
