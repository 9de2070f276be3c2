/*
 * Callback contract for reporting that a product was deleted.
 */
package com.example.versatilapp.fragment

interface OnProductDeletedListener {
    fun onProductDeleted()
}
