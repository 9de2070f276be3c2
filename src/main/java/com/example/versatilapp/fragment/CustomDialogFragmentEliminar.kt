/*
 * Asks the user to confirm removing a set of products by their codes. On confirmation it deletes
 * them through DataBaseHelper, notifies an optional listener and changes what fragment_container
 * shows. newInstance packs the codes, title, message and listener into the arguments, and
 * onCreateDialog reads them back, binds the texts and wires the two buttons. After the deletion it
 * shows Carrito, then reloads the articles from SQLite. If none remain, it replaces Carrito with
 * Productos, so an emptied cart leads to the product list.
 */
package com.example.versatilapp.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.versatilapp.Carrito
import com.example.versatilapp.Productos
import com.example.versatilapp.R
import com.example.versatilapp.databinding.FragmentCustomDialogEliminarBinding
import com.example.versatilapp.db.DataBaseHelper
import java.io.Serializable

class CustomDialogFragmentEliminar : DialogFragment() {
    private lateinit var binding: FragmentCustomDialogEliminarBinding
    private lateinit var dbHelper: DataBaseHelper

    companion object {
        fun newInstance(art_codigo: ArrayList<String>, title: String, message:String, listener: OnProductDeletedListener? = null): CustomDialogFragmentEliminar {
            val fragment = CustomDialogFragmentEliminar()
            val args = Bundle()
            args.putStringArrayList("art_codigo", art_codigo)
            args.putString("title", title)
            args.putString("message", message)
            // The listener is stored in the bundle as a Serializable and read back with an as?
            // cast when the user confirms.
            args.putSerializable("listener",listener as Serializable?)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater

        // Inflate the binding
        binding = FragmentCustomDialogEliminarBinding.inflate(inflater)
        val view: View = binding.root
        dbHelper = DataBaseHelper(requireContext())

        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val art_codigo = arguments?.getStringArrayList("art_codigo")

        binding.textViewTitle.text = title
        binding.tvMessage.text = message

        binding.buttonPositive.setOnClickListener {

            // If the arguments hold no code list, nothing is deleted and the listener is not
            // called, but the navigation below still runs.
            if (art_codigo != null) {
                dbHelper.deleteProductsByCodigo(art_codigo)

                // Notificar al listener si está presente
                val listener = arguments?.getSerializable("listener") as? OnProductDeletedListener
                listener?.onProductDeleted()
            }

            // Crear el fragmento de destino
            val carritoFragment = Carrito()

            // Obtener el supportFragmentManager
            val fragmentManager = requireActivity().supportFragmentManager

            // Iniciar la transacción
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, carritoFragment)
            transaction.addToBackStack(null)
            transaction.commit()

            dismiss()

            // The query runs after the deletion. For example, a cart of 3 items with all 3 codes
            // removed returns an empty list, which triggers the second replacement.
            val listaProductos = dbHelper.obtenerArticulosDesdeSQLite()

            if(listaProductos.isEmpty()){ //Verificar si la lista esta vacía
                // Crear el fragmento de destino
                val productosFragment = Productos()

                // Iniciar la transacción
                val transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.fragment_container, productosFragment)
                // Both transactions go on the back stack, so pressing back from Productos returns
                // to the Carrito that was just added.
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

        binding.buttonClose.setOnClickListener {
            dismiss()
        }

        isCancelable = false

        // Create the dialog
        builder.setView(view)
        return builder.create()
    }

}
