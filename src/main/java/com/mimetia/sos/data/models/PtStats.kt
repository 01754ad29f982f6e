/*
 * Holds summary counts and amounts read with Gson, with claims_open mapped to claimsOpen and every
 * field defaulting to zero.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class PtStats(
    val count: Int = 0, val due: Double = 0.0, val collected: Double = 0.0,
    val remaining: Double = 0.0, val icu: Int = 0,
    @SerializedName("claims_open") val claimsOpen: Int = 0
)
