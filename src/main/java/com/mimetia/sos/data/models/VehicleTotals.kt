/*
 * Fleet-wide counts and monthly sums mapped from snake_case JSON keys.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Each field defaults to zero when its key is absent.
 */
data class VehicleTotals(
    val vehicles: Int = 0, val active: Int = 0, val icu: Int = 0,
    @SerializedName("cases_month") val casesMonth: Int = 0,
    @SerializedName("revenue_month") val revenueMonth: Double = 0.0,
    @SerializedName("expenses_month") val expensesMonth: Double = 0.0,
)
