/*
 * Runs the fetchPrice callback on every selection in the attached adapter view; clearing the
 * selection does nothing.
 */
package com.mimetia.sos.ui.screens

import android.view.View
import android.widget.AdapterView

/** Fetches price whenever city selection changes. */
class CityListener(
    private val fetchPrice: () -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        fetchPrice()
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
