/*
 * Lists the ERP inventories of the warehouse whose id is saved in preferences, and opens
 * detalleInventario with the lines of the one that is tapped. Both queries run in lifecycleScope
 * coroutines, and the click listener is attached only after the list has loaded.
 */
package com.example.versatilapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.versatilapp.databinding.FragmentInventarioBinding
import com.example.versatilapp.db.dbExterna
import kotlinx.coroutines.launch

// Historial: inventarios del almacén; uno tocado abre su detalle
class Inventario : Fragment() {
    private lateinit var binding: FragmentInventarioBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentInventarioBinding.inflate(inflater, container, false)
        // A missing key passes -1 through unchanged to the query.
        val almacenId = requireContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("almacenId", -1)
        val dbExterna = dbExterna(requireContext())

        lifecycleScope.launch {
            // Comes back empty when there is no connection, so the list shows nothing.
            val inventarios = dbExterna.getInventarios(almacenId)
            binding.lvInventarios.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                inventarios.map { "#${it.inv_id}  ${it.inv_fecha}\n${it.usu_nombre} | ${it.inv_motivo}" })
            // Captures the same inventarios list the adapter shows, so position indexes it
            // directly.
            binding.lvInventarios.setOnItemClickListener { _, _, position, _ ->
                lifecycleScope.launch {
                    val detalle = dbExterna.getDetalleInventario(inventarios[position].inv_id)
                    // An empty result, whether from an inventory with no lines or from no
                    // connection, opens nothing.
                    if (detalle.isNotEmpty()) {
                        val intent = Intent(requireContext(), detalleInventario::class.java)
                        // Wrapped in ArrayList so the extra is Serializable, as
                        // InventariosDetalleData is.
                        intent.putExtra("coincidencias", ArrayList(detalle))
                        startActivity(intent)
                    }
                }
            }
        }
        return binding.root
    }
}
