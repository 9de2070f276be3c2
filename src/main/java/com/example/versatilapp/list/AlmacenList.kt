/*
 * Lists the warehouses of the branch stored locally, fetched from the external database inside a
 * lifecycle-bound coroutine. Tapping one saves its id and name to the "MyPrefs" preferences, opens
 * Home and closes this screen.
 */
package com.example.versatilapp.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.versatilapp.Home
import com.example.versatilapp.databinding.ActivityAlmacenListBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import kotlinx.coroutines.launch

// Almacenes de la sucursal guardada; el elegido queda en "MyPrefs" para Home
class AlmacenList : AppCompatActivity() {
    private lateinit var binding: ActivityAlmacenListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlmacenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Read before the coroutine starts; with no stored branch the lookup below gets -1 as the
        // id.
        val sucursal = DataBaseHelper(this).getStoredSUCData()

        lifecycleScope.launch {
            val almacenes = dbExterna(this@AlmacenList).getAlmacenes(sucursal?.id ?: -1)
            binding.lvAlmacenes.adapter = ArrayAdapter(this@AlmacenList,
                android.R.layout.simple_list_item_1, almacenes.map { it.alm_nombre })
            // Positions map straight onto the fetched list because the adapter was built from it
            // in the same order, and the listener is only set once that list exists.
            binding.lvAlmacenes.setOnItemClickListener { _, _, position, _ ->
                getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                    .putInt("almacenId", almacenes[position].alm_id)
                    .putString("almacen", almacenes[position].alm_nombre)
                    .apply()
                startActivity(Intent(this@AlmacenList, Home::class.java))
                // finish() takes this screen off the back stack, so Back from Home does not return
                // to the warehouse list.
                finish()
            }
        }
    }
}
