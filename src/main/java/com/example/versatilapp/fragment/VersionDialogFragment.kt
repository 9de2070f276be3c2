/*
 * Status dialog whose message is drawn in the accent color.
 */
package com.example.versatilapp.fragment

import com.example.versatilapp.R

class VersionDialogFragment : StatusDialogFragment() {
    override val colorTexto = R.color.accent
}
