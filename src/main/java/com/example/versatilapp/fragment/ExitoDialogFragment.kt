/*
 * Status dialog whose text uses the R.color.exito color.
 */
package com.example.versatilapp.fragment

import com.example.versatilapp.R

class ExitoDialogFragment : StatusDialogFragment() {
    override val colorTexto = R.color.exito
}
