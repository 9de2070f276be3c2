/*
 * Status dialog whose text uses the R.color.fallo color.
 */
package com.example.versatilapp.fragment

import com.example.versatilapp.R

class FalloDialogFragment : StatusDialogFragment() {
    override val colorTexto = R.color.fallo
}
