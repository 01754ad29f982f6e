/*
 * Holds one form record for Gson, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, a no-argument constructor exists, so absent JSON keys keep
 * these defaults.
 */
data class BridgeForm(
    val id: Int = 0,
    @SerializedName("form_date") val formDate: String? = null,
    @SerializedName("form_type") val formType: String = "إدخال",
    @SerializedName("driver_name") val driverName: String? = null,
    @SerializedName("car_number") val carNumber: String? = null,
    @SerializedName("patient_name") val patientName: String? = null,
    @SerializedName("patient_id") val patientId: String? = null,
    @SerializedName("created_at") val createdAt: String = ""
)
