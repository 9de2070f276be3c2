package com.example.versatilapp.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.example.versatilapp.R
import com.example.versatilapp.databinding.FragmentBDExitoDialogBinding

/**
 * Diálogo con un mensaje y OK. El texto se guarda en los argumentos, así llega a la vista aunque
 * se asigne antes de show() o a un diálogo que el framework restauró.
 */
open class StatusDialogFragment : DialogFragment() {
    private var binding: FragmentBDExitoDialogBinding? = null

    // Cada tipo de diálogo muestra su mensaje en su propio color
    protected open val colorTexto = R.color.primaryColor

    fun setStatusText(text: String) {
        (arguments ?: Bundle().also { arguments = it }).putString("status", text)
        binding?.statusTextView?.text = text
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = FragmentBDExitoDialogBinding.inflate(requireActivity().layoutInflater)
        this.binding = binding
        binding.statusTextView.text = arguments?.getString("status")
        binding.statusTextView.setTextColor(ContextCompat.getColor(requireContext(), colorTexto))
        binding.okButton.setOnClickListener { dismiss() }
        return AlertDialog.Builder(requireActivity()).setView(binding.root).create()
    }
}
