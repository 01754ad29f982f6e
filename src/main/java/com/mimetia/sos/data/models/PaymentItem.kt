/*
 * A payment entry tied to a patient_id, where method, patient_name and created_at may be null.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class PaymentItem(
    val id: Int = 0,
    @SerializedName("patient_id") val patientId: Int = 0,
    val amount: Double = 0.0,
    val method: String? = null,
    @SerializedName("patient_name") val patientName: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
