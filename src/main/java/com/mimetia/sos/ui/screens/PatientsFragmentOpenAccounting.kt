/*
 * Callback that opens accounting for the row's id and does nothing when the activity is null.
 */
package com.mimetia.sos.ui.screens

import com.mimetia.sos.data.models.PtRow

class PatientsFragmentOpenAccounting(private val m: MainActivity?, private val r: PtRow) : () -> Unit  {
    override fun invoke() {
        m?.openAccounting(r.id)
    }
}
