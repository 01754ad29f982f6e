/*
 * Gson model for one month of vehicle accounting: per-vehicle rows, totals and navigation labels,
 * each with a default value.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class AccVehicles(
    val month: String = "",
    val label: String = "",
    val prev: String = "",
    val next: String = "",
    @SerializedName("is_current") val isCurrent: Boolean = true,
    val vehicles: List<AccVeh> = emptyList(),
    val totals: AccVehTotals = AccVehTotals(),
    val best: String? = null
)
