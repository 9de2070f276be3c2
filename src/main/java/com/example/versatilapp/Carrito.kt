/*
 * Reads the SQLite cart once, when the view is created, and shows it as a multi-select list with
 * each row's code, name, operation, amount and count. The delete button hands the codes of the
 * checked rows to a confirmation dialog. The send button opens MotivoDialogFragment to ask for the
 * reason.
 */
package com.example.versatilapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.example.versatilapp.databinding.FragmentCarritoBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.fragment.CustomDialogFragmentEliminar
import com.example.versatilapp.fragment.MotivoDialogFragment

// Artículos capturados; los seleccionados se eliminan y el resto se envía como inventario
class Carrito : Fragment() {
    private lateinit var binding: FragmentCarritoBinding
    /**
     * Indexed by tipoOperacion minus one, so tipoOperacion must be 1 to 3; for example, 2 shows
     * "RESTAR".
     */
    private val operaciones = listOf("SUMAR", "RESTAR", "SUSTITUIR")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCarritoBinding.inflate(inflater, container, false)
        // Nothing in this fragment reloads this list after deletes or sends.
        val articulos = DataBaseHelper(requireContext()).obtenerArticulosDesdeSQLite()
        binding.lvCarrito.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        binding.lvCarrito.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice,
            articulos.map { "${it.art_codigo} ${it.art_nombre}\n${operaciones[it.tipoOperacion - 1]} ${it.cantidad} | CONTEO: ${it.conteo}" })

        binding.btnEliminar.setOnClickListener {
            val seleccion = binding.lvCarrito.checkedItemPositions
            // Positions in checkedItemPositions match indices in articulos because the adapter was
            // built from that same list in the same order. Positions that were never touched read
            // as false. Codes are passed rather than row ids, so deleteProductsByCodigo removes
            // every cart row with a checked code, including repeated captures of the same article.
            val codigos = ArrayList(articulos.filterIndexed { i, _ -> seleccion[i] }.map { it.art_codigo })
            // With nothing checked, no dialog opens.
            if (codigos.isNotEmpty()) {
                CustomDialogFragmentEliminar.newInstance(codigos, "ELIMINAR ARTÍCULOS", "¿ELIMINAR ${codigos.size} ARTÍCULO(S) DEL CARRITO?")
                    .show(parentFragmentManager, "eliminar_dialog")
            }
        }
        binding.btnEnviar.setOnClickListener {
            MotivoDialogFragment().show(parentFragmentManager, "motivo_dialog")
        }
        return binding.root
    }
}
