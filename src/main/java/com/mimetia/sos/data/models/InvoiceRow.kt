/*
 * One invoice line parsed from JSON by Gson, with SerializedName binding snake_case keys such as
 * payment_type and created_at.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Missing keys fall back to defaults: paymentType to "paid", amounts to 0.0 and the other strings
 * to empty.
 */
data class InvoiceRow(
    val id: Int = 0, val receipt: String = "", val name: String = "",
    @SerializedName("payment_type") val paymentType: String = "paid",
    val due: Double = 0.0, val paid: Double = 0.0, val remaining: Double = 0.0,
    val state: String = "", val pct: Int = 0,
    @SerializedName("from_city") val fromCity: String = "",
    @SerializedName("to_city") val toCity: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    val creator: String = "",
    @SerializedName("claim_company") val claimCompany: String = "",
    @SerializedName("claim_status") val claimStatus: String = ""
)
