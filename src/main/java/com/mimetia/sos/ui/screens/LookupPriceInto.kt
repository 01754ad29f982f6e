/*
 * Suspends while the API is asked for the route price, with the checkbox sent as 1 or 0 for the
 * village flag.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.CheckBox
import kotlin.coroutines.cancellation.CancellationException
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.PriceCache

// Looks up the route price and writes it into etPrice.
// On any error it falls back to the cached price; if none is cached the field stays unchanged.
suspend fun lookupPriceInto(box: CheckBox, from: String, to: String, fragment: NewPatientFragment, ctx: Context) {
    try {
        val isVillage = if (box.isChecked) 1 else 0
        val body = ApiClient.get().lookupPrice(from, to, isVillage).body()
        val p = body?.price ?: 0.0
        // A missing body or price becomes 0.0, and a non-positive price leaves etPrice unchanged
        // without using the cache. toInt truncates, so 120.9 shows as 120.
        if (p > 0) fragment.etPrice.setText(p.toInt().toString())
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Fall back to the cached price
        PriceCache.lookup(ctx, from, to, box.isChecked)?.let { fragment.etPrice.setText(it.toInt().toString()) }
    }
}
