/*
 * Shows a confirmation dialog with a message from the caller. Aceptar tells an enclosing
 * MotivoDialogFragment to continue its operation, and Cancelar only closes the dialog. newInstance
 * puts the message into the arguments, and onCreateDialog reads it back into the inflated layout.
 * The callback reaches the parent only when this dialog was shown as that fragment's child;
 * otherwise the as? cast gives null and nothing runs.
 */
package com.example.versatilapp.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.versatilapp.databinding.CustomDialogBinding

class CustomDialogFragment : DialogFragment() {
    private lateinit var binding: CustomDialogBinding

    companion object {
        fun newInstance(message: String): CustomDialogFragment {
            val fragment = CustomDialogFragment()
            val args = Bundle()
            args.putString("message", message)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater

        // Inflate the binding
        binding = CustomDialogBinding.inflate(inflater)
        val view: View = binding.root
        val mensaje = arguments?.getString("message")

        // Set the message
        binding.tvMessage.text = mensaje

        binding.btnAceptar.setOnClickListener {
            // Disabling the button first stops a quick second tap from calling
            // continuarConOperacion again before the dialog closes.
            binding.btnAceptar.isEnabled = false

            val parentFragment = parentFragment as? MotivoDialogFragment
            parentFragment?.continuarConOperacion()

            // Cerrar el diálogo
            dismiss()
        }

        isCancelable = false

        binding.buttonCancelar.setOnClickListener {
            dismiss()
        }

        // Create the dialog
        builder.setView(view)
        return builder.create()
    }

}
