/*
 * Holds icu and normal counts plus icuPct, read from the JSON key icu_pct.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class DashAmb(
    val icu: Int = 0,
    val normal: Int = 0,
    @SerializedName("icu_pct") val icuPct: Double = 0.0
)
