/*
 * Holds an accounting summary that Gson fills from JSON, where snake_case keys map to camelCase
 * properties through @SerializedName and the other keys must match the property names exactly.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor. Gson can
 * create the object through it and then set only the keys that are present. Any key the JSON
 * leaves out keeps its default: an empty string, zero, an empty list or an empty nested object.
 */
data class AccOverview(
    @SerializedName("month_label")      val monthLabel: String = "",
    @SerializedName("prev_label")       val prevLabel: String = "",
    val today: String = "",

    val invoiced: Double = 0.0,
    val collected: Double = 0.0,
    val debt: Double = 0.0,
    val expenses: Double = 0.0,
    val net: Double = 0.0,
    val rate: Double = 0.0,
    @SerializedName("pr_open")          val prOpen: Double = 0.0,
    @SerializedName("ins_count")        val insCount: Int = 0,
    @SerializedName("ins_amount")       val insAmount: Double = 0.0,

    val m: AccPeriod = AccPeriod(),
    val t: AccToday = AccToday(),
    val chg: AccChg = AccChg(),
    @SerializedName("pm_day")           val pmDay: Int = 0,
    val trend: List<AccTrend> = emptyList(),

    val methods: List<AccShare> = emptyList(),
    val cats: List<AccCat> = emptyList(),

    val debtors: List<AccDebtor> = emptyList(),
    @SerializedName("debtors_count")    val debtorsCount: Int = 0,
    @SerializedName("debtors_sum")      val debtorsSum: Double = 0.0,

    @SerializedName("recent_payments")  val recentPayments: List<AccPayment> = emptyList(),
    @SerializedName("recent_expenses")  val recentExpenses: List<ExpenseItem> = emptyList(),
)
