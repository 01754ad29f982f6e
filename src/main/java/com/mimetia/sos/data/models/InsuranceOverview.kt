/*
 * Groups per-company insurance stats with their totals and an admin flag.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class InsuranceOverview(
    val companies: List<InsuranceStat> = emptyList(),
    val totals: InsuranceTotals = InsuranceTotals(),
    @SerializedName("is_admin") val isAdmin: Boolean = false
)
