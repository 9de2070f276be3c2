/*
 * Shows the inventory detail rows passed in the launching Intent under the "coincidencias" extra
 * as a vertical list. The inventory id of the first row, formatted with grouping separators,
 * becomes the title. The back button finishes the activity, and item clicks are received but
 * ignored.
 */
package com.example.versatilapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.versatilapp.adapter.DetalleAdapter
import com.example.versatilapp.data.InventariosDetalleData
import com.example.versatilapp.databinding.ActivityDetalleInventarioBinding
import com.example.versatilapp.db.dbExterna
import java.text.NumberFormat
import java.util.Locale

class detalleInventario : AppCompatActivity() {
    private lateinit var binding: ActivityDetalleInventarioBinding

    private lateinit var detalleAdapter: DetalleAdapter

    private lateinit var dbExterna: dbExterna

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetalleInventarioBinding.inflate(layoutInflater)
        setContentView(binding.root)
        //Inicializa la clase de dbExterna
        dbExterna = dbExterna(this)

        setSupportActionBar(binding.toolbar)

        val recyclerView: RecyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        binding.btnRegresa.setOnClickListener {
            finish()
        }
        //Obtiene el parametro de LIST
        val coincidencias = intent.getSerializableExtra("coincidencias") as? List<InventariosDetalleData>


        // Formatear los números utilizando Locale.US
        val formatoNumeros = NumberFormat.getNumberInstance(Locale.US)
        // The as? cast yields null for a missing or wrongly typed extra, so the !! throws; an
        // empty list throws at [0]. With Locale.US, an id of 12345 formats as "12,345", giving the
        // title "INVENTARIO #12,345".
        val inventarioID = formatoNumeros.format(coincidencias!![0].inv_idinventario)
        binding.tvInventario.text = "INVENTARIO #${inventarioID}"

        // The adapter gets the same list, so rows appear in the order the extra supplied them.
        detalleAdapter = DetalleAdapter(coincidencias)
        recyclerView.adapter = detalleAdapter
        detalleAdapter.setOnItemClickListener(object : DetalleAdapter.OnItemClickListener {
            // The listener is set but empty, so tapping a row has no effect.
            override fun onItemClick(detalle: InventariosDetalleData) {
                // Sin acción al seleccionar un detalle
            }
        })
    }
}
