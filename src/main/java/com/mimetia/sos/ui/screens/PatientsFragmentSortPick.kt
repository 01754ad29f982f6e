/*
 * Picker callback that sets the fragment's sort to the chosen value, then calls reload.
 */
package com.mimetia.sos.ui.screens

class PatientsFragmentSortPick(private val fragment: PatientsFragment) : (String) -> Unit {
    override fun invoke(value: String) {
        fragment.sort = value
        fragment.reload()
    }
}
