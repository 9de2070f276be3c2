/*
 * Shows a success dialog with a message from the caller and opens the Login activity when OK is
 * tapped. newInstance stores the message in the fragment's arguments. onCreateDialog reads it
 * back, puts it into the inflated layout and gives that view to an AlertDialog.
 */
package com.example.versatilapp.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.versatilapp.Login
import com.example.versatilapp.databinding.FragmentBDExitoDialogBinding

class BDExitoDialogFragment : DialogFragment() {
    private lateinit var binding: FragmentBDExitoDialogBinding

    companion object {
        /**
         * The message goes through the arguments bundle so that it is still there when the
         * framework re-creates the fragment, which a constructor parameter would not allow.
         */
        fun newInstance(message: String): BDExitoDialogFragment {
            val fragment = BDExitoDialogFragment()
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
        binding = FragmentBDExitoDialogBinding.inflate(inflater)
        val view: View = binding.root
        val mensaje = arguments?.getString("message")

        // Set the message
        binding.statusTextView.text = mensaje

        binding.okButton.setOnClickListener {
            val intent = Intent(requireContext(), Login::class.java)

            // Lanza la actividad de login
            startActivity(intent)

            // Cerrar el diálogo
            dismiss()
        }

        // Back presses and taps outside the dialog cannot close it, so the OK button is the only
        // way out.
        isCancelable = false

        // Create the dialog
        builder.setView(view)
        return builder.create()
    }

}
