/*
 * Carries security counters plus a since string; Gson maps the snake_case JSON keys onto the
 * camelCase properties.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so a key missing from the JSON keeps its zero or empty default.
 */
data class SecStats(
    val total: Int = 0,
    @SerializedName("high_7d") val high7d: Int = 0,
    @SerializedName("medium_7d") val medium7d: Int = 0,
    @SerializedName("fails_24h") val fails24h: Int = 0,
    @SerializedName("fails_7d") val fails7d: Int = 0,
    @SerializedName("brute_7d") val brute7d: Int = 0,
    @SerializedName("blocked_hits_7d") val blockedHits7d: Int = 0,
    val since: String = ""
)
