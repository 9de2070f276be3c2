/*
 * Collects the inventory reason. Accept opens a CustomDialogFragment confirmation as a child of
 * this dialog. continuarConOperacion sends the cart with the reason typed in etMotivo, stores the
 * result, notifies the host and recreates the activity. The listener comes from the host activity
 * when it implements the interface.
 */
package com.example.versatilapp.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.example.versatilapp.databinding.FragmentMotivoDialogBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import kotlinx.coroutines.launch

// Pide el motivo del inventario; CustomDialogFragment confirma el envío
class MotivoDialogFragment : DialogFragment() {
    private lateinit var binding: FragmentMotivoDialogBinding
    private var listener: OnFragmentInteractionListener? = null

    interface OnFragmentInteractionListener {
        fun onSwitchToProductos()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // When the host does not implement the interface, listener stays null and the switch to
        // Productos is skipped.
        listener = context as? OnFragmentInteractionListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This binding supplies etMotivo when continuarConOperacion runs later.
        binding = FragmentMotivoDialogBinding.inflate(requireActivity().layoutInflater)
        binding.btnAceptar.setOnClickListener {
            // Shown with childFragmentManager, so the confirmation belongs to this dialog.
            CustomDialogFragment.newInstance("¿ENVIAR EL INVENTARIO?").show(childFragmentManager, "custom_dialog")
        }
        binding.btnCancelar.setOnClickListener { dismiss() }
        return AlertDialog.Builder(requireActivity()).setView(binding.root).create()
    }

    /**
     * Escribe el carrito como inventario en el ERP y guarda "resultadoInventario" (1 ingresado,
     * 0 no). Home lee esa clave solo al crearse, por eso se recrea después de mostrar Productos.
     */
    fun continuarConOperacion() {
        val activity = requireActivity()
        val sharedPreferences = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // The cart is read once, before the coroutine starts.
        val articulos = DataBaseHelper(activity).obtenerArticulosDesdeSQLite()
        lifecycleScope.launch {
            // Any failure, thrown or from having no connection, counts as not ingresado.
            val ingresado = try {
                // Missing preference keys send -1 for the warehouse or the user.
                dbExterna(activity).insertInventario(sharedPreferences.getInt("almacenId", -1),
                    sharedPreferences.getInt("userId", -1), binding.etMotivo.text.toString(), articulos)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            // Written synchronously so the value is stored before recreate.
            sharedPreferences.edit().putInt("resultadoInventario", if (ingresado) 1 else 0).commit()
            listener?.onSwitchToProductos()
            dismiss()
            // Runs after dismiss, so the rebuilt activity reads the new "resultadoInventario".
            activity.recreate()
        }
    }
}
