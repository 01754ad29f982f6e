/*
 * Bundles the vehicle stats list, its totals and an admin flag.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Missing keys yield an empty list, zero totals and false.
 */
data class VehiclesOverview(
    val vehicles: List<VehicleStat> = emptyList(),
    val totals: VehicleTotals = VehicleTotals(),
    @SerializedName("is_admin") val isAdmin: Boolean = false,
)
