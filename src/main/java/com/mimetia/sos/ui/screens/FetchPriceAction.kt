/*
 * Acts as a callable that refreshes the price hint from the fragment's city spinners and free-form
 * fields, reading the views afresh on every call. When a new complete route is found, the lookup
 * runs in fetchPriceHint inside the fragment's view lifecycle scope.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.models.Patient
import kotlinx.coroutines.launch

// Shows the free-form city inputs when OTHER_CITY is selected and re-fetches the price hint
// whenever the route differs from the one already stored on the patient.
class FetchPriceAction(private val fragment: NewPatientFragment, private val patient: Patient?, private val tvPriceHint: TextView, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // Show the free-form input only when OTHER_CITY is selected
        fragment.etFromOther?.visibility = if (fragment.spFromCity.selectedItem?.toString() == fragment.OTHER_CITY) View.VISIBLE else View.GONE
        fragment.etToOther?.visibility = if (fragment.spToCity.selectedItem?.toString() == fragment.OTHER_CITY) View.VISIBLE else View.GONE
        val from = fragment.cityValue(fragment.spFromCity, fragment.etFromOther) ?: ""
        val to = fragment.cityValue(fragment.spToCity, fragment.etToOther) ?: ""
        // Null stored cities count as empty. A route equal to the patient's stored one is treated
        // as pre-filled and is not fetched again.
        val isPreFilled = patient?.let { from == (it.fromCity ?: "") && to == (it.toCity ?: "") } ?: false
        if (from.isNotEmpty() && to.isNotEmpty() && !isPreFilled) {
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                fetchPriceHint(fragment, from, to, tvPriceHint, ctx)
            }
        } else if (from.isEmpty() || to.isEmpty()) {
            // When both cities are set but match the stored route, the existing hint stays. Only a
            // missing city clears it.
            tvPriceHint.text = ""
        }
    }
}
