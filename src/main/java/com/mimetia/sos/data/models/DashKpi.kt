/*
 * Carries dashboard key figures read by Gson, with snake_case JSON keys mapped to camelCase
 * properties through SerializedName. Counts are Int and money amounts are Double. Every property
 * has a default, so a missing key yields zero, an empty label or a default AccChg.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class DashKpi(
    @SerializedName("cases_today") val casesToday: Int = 0,
    @SerializedName("cases_yesterday") val casesYesterday: Int = 0,
    @SerializedName("collected_today") val collectedToday: Double = 0.0,
    @SerializedName("expenses_today") val expensesToday: Double = 0.0,
    @SerializedName("payments_today") val paymentsToday: Int = 0,
    @SerializedName("cases_month") val casesMonth: Int = 0,
    @SerializedName("collected_month") val collectedMonth: Double = 0.0,
    @SerializedName("expenses_month") val expensesMonth: Double = 0.0,
    @SerializedName("net_month") val netMonth: Double = 0.0,
    val chg: AccChg = AccChg(),
    @SerializedName("prev_label") val prevLabel: String = "",
    @SerializedName("month_label") val monthLabel: String = "",
    val debt: Double = 0.0,
    val debtors: Int = 0,
    val rate: Double = 0.0,
    @SerializedName("total_cases") val totalCases: Int = 0,
    @SerializedName("collected_all") val collectedAll: Double = 0.0,

    @SerializedName("cases_24h") val cases24h: Int = 0,
    @SerializedName("collected_24h") val collected24h: Double = 0.0,
    @SerializedName("remaining_24h") val remaining24h: Double = 0.0
)
