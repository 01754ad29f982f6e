/*
 * Fills the price field and a hint line for a route between two places. The API lookup is tried
 * first, with the village box sent as 1 or 0. Only an exception during that lookup falls back to
 * PriceCache; an answered request with no positive price shows a manual-entry message and stops.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.TextView
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.PriceCache
import com.mimetia.sos.utils.Tr

/** Query price from API, falling back to local cache if the request fails — shows result inside tvPriceHint */
internal suspend fun fetchPriceHint(fragment: NewPatientFragment, from: String, to: String, tvPriceHint: TextView, ctx: Context) {
    val villageExtra = " (يشمل +50 قرية)"
    try {
        val isVillageFlag = if (fragment.cbVillage?.isChecked == true) 1 else 0
        val resp = ApiClient.get().lookupPrice(from, to, isVillageFlag)
        // A missing body leaves the price at 0.0, which goes to the no-price branch. A positive
        // price is truncated, so 120.9 becomes 120.
        val price = resp.body()?.price ?: 0.0
        if (price > 0) {
            val p = price.toInt()
            fragment.etPrice.setText(p.toString())
            tvPriceHint.setTextColor(0xFF15803D.toInt())
            tvPriceHint.text = Tr.t("✓ السعر: $p ₪${if (isVillageFlag==1) villageExtra else ""}")
            return
        }
        // no price in DB
        tvPriceHint.setTextColor(0xFFB45309.toInt())
        // The message depends on whether the HTTP status was successful, but both cases return
        // here without consulting the cache.
        tvPriceHint.text = if (resp.isSuccessful) Tr.t("لا يوجد سعر مسجّل بين المدينتين — أدخله يدويًا") else Tr.t("تعذّر جلب السعر — أدخله يدويًا")
        return
    } catch (_: Exception) {
        // request failed — fall through to cache
    }

    // fallback: local price cache
    val villageChecked = fragment.cbVillage?.isChecked == true
    val cached = PriceCache.lookup(ctx, from, to, villageChecked)
    if (cached != null) {
        fragment.etPrice.setText(cached.toInt().toString())
        tvPriceHint.setTextColor(0xFF15803D.toInt())
        tvPriceHint.text = Tr.t("✓ السعر: ${cached.toInt()} ₪${if (villageChecked) villageExtra else ""} — من الأسعار المحفوظة")
    } else {
        tvPriceHint.setTextColor(0xFFB45309.toInt())
        tvPriceHint.text = Tr.t("لا يوجد سعر محفوظ بين المدينتين — أدخله يدويًا")
    }
}
