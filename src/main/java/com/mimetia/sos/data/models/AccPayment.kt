/*
 * Holds one payment record decoded by Gson, with snake_case JSON keys mapped to camelCase
 * properties through SerializedName.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps defaults
 * such as cash for keys the JSON omits; fg and bg are hex colour strings.
 */
data class AccPayment(
    val id:             Int    = 0,
    @SerializedName("patient_id")     val patientId: Int    = 0,
    @SerializedName("patient_name")   val patientName: String = "",
    @SerializedName("receipt_number") val receiptNumber: String = "",
    val amount:         Double = 0.0,
    val method:         String = "cash",
    @SerializedName("method_ar")      val methodAr: String = "",
    val notes:          String = "",
    @SerializedName("created_at")     val createdAt: String = "",
    val date:           String = "",
    val time:           String = "",
    @SerializedName("by_name")        val byName: String = "",
    val fg:             String = "#15803D",
    val bg:             String = "#E7F5EC"
)
