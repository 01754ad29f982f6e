/*
 * Asks the price API for the route price, passing 1 when the village box is checked and 0
 * otherwise. It writes only a positive result into the price field, and any exception leaves the
 * field unchanged.
 */
package com.mimetia.sos.ui.screens

import android.widget.CheckBox
import com.mimetia.sos.data.api.ApiClient

/** Fetches and applies city price (optionally with village surcharge) */
internal suspend fun fetchCityPrice(
    cbVillage: CheckBox,
    fromCity: String,
    toCity: String,
    fragment: NewPatientFragment
) {
    try {
        val r = ApiClient.get().lookupPrice(fromCity, toCity, if (cbVillage.isChecked) 1 else 0)
        if (r.body()?.price != null && r.body()!!.price > 0) fragment.etPrice.setText(r.body()!!.price.toInt().toString())
    } catch (_: Exception) {}
}
