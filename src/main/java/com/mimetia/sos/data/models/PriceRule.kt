/*
 * A pricing rule that assigns a price to a city_from and city_to pair, mapped from snake_case keys
 * by Gson.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class PriceRule(
    val id: Int = 0,
    @SerializedName("city_from") val cityFrom: String = "",
    @SerializedName("city_to") val cityTo: String = "",
    val price: Double = 0.0
)
