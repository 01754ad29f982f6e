/*
 * Refreshes the price hint whenever the city selection changes. It first shows each free-text city
 * field only while its spinner holds OTHER_CITY, then resolves both names through cityValue. When
 * both names are present and differ from an edited patient's saved route, it looks up the price
 * and writes it as the hint.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Patient
import kotlinx.coroutines.launch

/** Updates the price hint based on selected cities */
internal class PriceHintUpdater(
    private val fragment: NewPatientFragment,
    private val patient: Patient?,
    private val tvPriceHint: TextView
) : () -> Unit {
    override fun invoke() {
        fragment.etFromOther?.visibility = if (fragment.spFromCity.selectedItem?.toString() == fragment.OTHER_CITY) View.VISIBLE else View.GONE
        fragment.etToOther?.visibility = if (fragment.spToCity.selectedItem?.toString() == fragment.OTHER_CITY) View.VISIBLE else View.GONE
        val f = fragment.cityValue(fragment.spFromCity, fragment.etFromOther) ?: ""
        val t = fragment.cityValue(fragment.spToCity, fragment.etToOther) ?: ""
        // In edit mode with the same cities as the patient, skip the lookup
        val isSameAsPatient = patient != null && f == (patient.fromCity ?: "") && t == (patient.toCity ?: "")
        if (f.isNotEmpty() && t.isNotEmpty() && !isSameAsPatient) {
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // The village flag is fixed at 0, so the hint always shows the base route
                    // price whatever the checkbox state.
                    val pr = ApiClient.get().lookupPrice(f, t, 0)
                    val price = pr.body()?.price ?: 0.0
                    // A missing body, a zero price or a request failure clears the hint.
                    if (price > 0) {
                        // Truncates the price, so 85.9 shows as 85.
                        tvPriceHint.text = "💡 ${price.toInt()}₪"
                        tvPriceHint.setTextColor(Color.parseColor("#1D4ED8"))
                    } else {
                        tvPriceHint.text = ""
                    }
                } catch (_: Exception) {
                    tvPriceHint.text = ""
                }
            }
        } else if (f.isEmpty() || t.isEmpty()) {
            tvPriceHint.text = ""
        }
    }
}
