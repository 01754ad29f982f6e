/*
 * Picker callback that sets the fragment's period to the chosen value, then calls reload.
 */
package com.mimetia.sos.ui.screens

class PatientsFragmentPeriodPick(private val fragment: PatientsFragment) : (String) -> Unit {
    override fun invoke(value: String) {
        fragment.period = value
        fragment.reload()
    }
}
