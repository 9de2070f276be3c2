package com.example.versatilapp

import android.view.View
import com.example.versatilapp.data.ArticulosData
import com.example.versatilapp.fragment.ExitoDialogFragment
import com.example.versatilapp.fragment.FalloDialogFragment

/**
 * Pone el artículo en el carrito con el conteo que deja la operación sobre la existencia actual
 * del ERP: 1 Sumar, 2 Restar, 3 Sustituir. Luego cierra la hoja y limpia la búsqueda.
 */
internal suspend fun procesarOperacion(productos: Productos, art_codigo: String, tipoOperacion: Int, cantidad: Float, articulo: ArticulosData) {
    with(productos) {
        try {
            // Sin respuesta del ERP queda la existencia que mostró la hoja
            val actual = dbExterna.getArticulos(almacenId, art_codigo.lowercase(), 5, false, requireContext(), idSucursal)
                .firstOrNull { it.art_id == articulo.art_id } ?: articulo
            val conteo = when (tipoOperacion) {
                1 -> actual.exi_existencia + cantidad
                2 -> actual.exi_existencia - cantidad
                else -> cantidad
            }
            dbHelper.insertArticulo(actual, tipoOperacion, cantidad, conteo)
            bottomSheetDialog?.dismiss()
            bottomSheetShown = false
            binding.searchView.setQuery("", false)
            val exitoDialog = ExitoDialogFragment()
            exitoDialog.setStatusText("ARTÍCULO AGREGADO AL CARRITO")
            exitoDialog.show(childFragmentManager, "exito_dialog")
        } catch (e: Exception) {
            e.printStackTrace()
            val falloDialog = FalloDialogFragment()
            falloDialog.setStatusText("NO SE PUDO AGREGAR EL ARTÍCULO")
            falloDialog.show(childFragmentManager, "fallo_dialog")
        } finally {
            progressBar.visibility = View.GONE
            btnSumar.isEnabled = true
            btnCancelar.isEnabled = true
            bntRestar.isEnabled = true
            btnSustituir.isEnabled = true
        }
    }
}
