/*
 * Per-vehicle statistics that Gson fills from snake_case JSON keys through @SerializedName.
 * Because every parameter has a default, Kotlin generates a no-argument constructor, so any key
 * absent from the JSON keeps its default here.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Counts are Int and money sums are Double, both starting at zero; vehicleType falls back to
 * "normal", crew to an empty list, and the nullable strings to null.
 */
data class VehicleStat(
    val id: Int = 0,
    val number: String = "",
    @SerializedName("vehicle_type") val vehicleType: String = "normal",
    val city: String? = null, val model: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("cases_month") val casesMonth: Int = 0,
    @SerializedName("cases_total") val casesTotal: Int = 0,
    @SerializedName("revenue_month") val revenueMonth: Double = 0.0,
    @SerializedName("collected_month") val collectedMonth: Double = 0.0,
    @SerializedName("expenses_month") val expensesMonth: Double = 0.0,
    @SerializedName("fuel_month") val fuelMonth: Double = 0.0,
    @SerializedName("maint_month") val maintMonth: Double = 0.0,
    @SerializedName("net_month") val netMonth: Double = 0.0,
    @SerializedName("last_case") val lastCase: String? = null,
    @SerializedName("last_check") val lastCheck: String? = null,
    val crew: List<CrewItem> = emptyList(),
)
