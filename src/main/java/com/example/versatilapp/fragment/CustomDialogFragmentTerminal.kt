/*
 * Confirms the setup of a sucursal and a terminal. When the user accepts, it stores both in the
 * local database and opens the Login activity. newInstance packs the title, the message and the
 * sucursal and terminal fields into the arguments. onCreateDialog reads them back, shows the title
 * and message, and passes the other values to DataBaseHelper when the positive button is tapped.
 */
package com.example.versatilapp.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.versatilapp.Login
import com.example.versatilapp.databinding.CustomDialogTerminalBinding
import com.example.versatilapp.db.DataBaseHelper

class CustomDialogFragmentTerminal : DialogFragment() {
    private lateinit var binding: CustomDialogTerminalBinding
    private lateinit var dbHelper: DataBaseHelper

    companion object {
        fun newInstance(
            title: String,
            message: String,
            idSucursalDB : Int,
            sucursal: String,
            suct_id: Int,
            suct_numero: Int,
            suct_letra: String,
            suct_observaciones: String
        ): CustomDialogFragmentTerminal {
            val fragment = CustomDialogFragmentTerminal()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putInt("idSucursalDB", idSucursalDB)
            args.putString("sucursal", sucursal)
            args.putInt("suct_id", suct_id)
            args.putInt("suct_numero", suct_numero)
            args.putString("suct_letra", suct_letra)
            args.putString("suct_observaciones", suct_observaciones)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater

        // Inflate the binding
        binding = CustomDialogTerminalBinding.inflate(inflater)
        val view: View = binding.root
        dbHelper = DataBaseHelper(requireContext())

        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        // Stored as an Int by newInstance
        val idSucursalDB = arguments?.getInt("idSucursalDB")?.toString()
        val sucursal = arguments?.getString("sucursal")
        // These values are nullable only because arguments may be null; a missing int key yields
        // 0.
        val suct_id = arguments?.getInt("suct_id")
        val suct_numero = arguments?.getInt("suct_numero")
        val suct_letra = arguments?.getString("suct_letra")
        val suct_observaciones = arguments?.getString("suct_observaciones")

        binding.textViewTitle.text = title
        binding.tvMessage.text = message

        binding.buttonPositive.setOnClickListener {

            // The sucursal is registered before the terminal, and both writes finish before Login
            // is started.
            dbHelper.registerSucursal(idSucursalDB, sucursal)
            dbHelper.registerTER(suct_id, suct_numero, suct_letra, suct_observaciones)

            // Lanza la actividad de login
            val intent = Intent(requireContext(), Login::class.java)
            startActivity(intent)

            // Cerrar el diálogo
            dismiss()
        }

        binding.buttonClose.setOnClickListener {
            dismiss()
        }

        // The dialog closes only through its two buttons, and the close button dismisses it
        // without writing anything.
        isCancelable = false

        // Create the dialog
        builder.setView(view)
        return builder.create()
    }

}
