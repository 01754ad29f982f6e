/*
 * Holds a patient record decoded by Gson, which maps snake_case keys such as receipt_number onto
 * these properties, and every property has a default value.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class PatientInfo(
    val id: Int = 0,
    @SerializedName("receipt_number") val receiptNumber: String = "",
    @SerializedName("report_number") val reportNumber: String = "",
    val phone: String = "",
    val address: String = "",
    @SerializedName("from_city") val fromCity: String = "",
    @SerializedName("to_city") val toCity: String = "",
    val price: Double = 0.0
)
