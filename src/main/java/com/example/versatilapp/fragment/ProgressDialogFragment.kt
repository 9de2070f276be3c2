package com.example.versatilapp.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

// Barra de carga que el usuario no puede cerrar; quien la muestra la cierra al terminar
class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireActivity()).setView(ProgressBar(requireContext())).create()
    }
}
