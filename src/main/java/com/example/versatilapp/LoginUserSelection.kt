/*
 * Fills the login name dropdown with the users that Login loaded and records which one is picked.
 * Each user is shown as "id, nombre"; a pick is matched back to its record by that text, and the
 * field then shows the name alone. The id and name are stored in Login's userId and nombre for the
 * login click.
 */
package com.example.versatilapp

import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import com.example.versatilapp.data.UsuarioData

internal fun Login.bindUserSelection(data: List<UsuarioData>, autoCompleteTextView: AutoCompleteTextView) {
    // ES LA LISTA QUE MOSTRARA LOS NOMBRES DE LOS USUARIOS EN EL AUTOCOMPLETETEXT
    hideProgressDialog()

    if (data.isEmpty()) {
        Toast.makeText(this, "No se encontraron usuarios.", Toast.LENGTH_SHORT).show()
    } else {
        // For id 12 and name "ALMACEN" the entry reads "12, ALMACEN"; after a pick the field shows
        // "ALMACEN" and userId becomes 12.
        val users = data.map { "${it.id}, ${it.nombre}" }
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, users)
        autoCompleteTextView.setAdapter(adapter)

        autoCompleteTextView.setOnItemClickListener { _, _, _, _ ->
            val inputText = autoCompleteTextView.text.toString()
            // Matches on the full label text, so if labels repeat the first record wins; no match
            // leaves the previous selection in place.
            val selectedUser = data.find { "${it.id}, ${it.nombre}" == inputText }

            selectedUser?.let {
                autoCompleteTextView.setText(it.nombre)
                autoCompleteTextView.setSelection(autoCompleteTextView.text.length)

                userId = it.id
                nombre = it.nombre
            }
        }
    }
}
