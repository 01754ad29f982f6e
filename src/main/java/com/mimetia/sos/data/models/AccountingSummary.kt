/*
 * Gson model of an accounting dashboard: overall and monthly money totals plus category breakdown
 * and recent expense and payment lists. Every property has a default, so Kotlin gives the class a
 * no-argument constructor.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class AccountingSummary(
    @SerializedName("total_invoiced") val totalInvoiced: Double = 0.0,
    @SerializedName("total_collected") val totalCollected: Double = 0.0,
    @SerializedName("total_debt") val totalDebt: Double = 0.0,
    @SerializedName("total_expenses") val totalExpenses: Double = 0.0,
    @SerializedName("net_profit") val netProfit: Double = 0.0,
    @SerializedName("today_collected") val todayCollected: Double = 0.0,
    @SerializedName("month_collected") val monthCollected: Double = 0.0,
    @SerializedName("month_expenses") val monthExpenses: Double = 0.0,
    @SerializedName("by_category") val byCategory: List<ExpenseCategory> = emptyList(),
    @SerializedName("recent_expenses") val recentExpenses: List<ExpenseItem> = emptyList(),
    @SerializedName("recent_payments") val recentPayments: List<PaymentItem> = emptyList()
)
