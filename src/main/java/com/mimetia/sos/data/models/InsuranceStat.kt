/*
 * Carries one company's claim statistics, read from JSON by Gson with snake_case keys mapped
 * through SerializedName.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Each parameter has a default, so fields absent from the JSON keep it, and lastClaim alone may be
 * null.
 */
data class InsuranceStat(
    val id: Int = 0, val name: String = "", val external: Boolean = false,
    val patients: Int = 0, @SerializedName("patients_month") val patientsMonth: Int = 0,
    val claims: Int = 0, val pending: Int = 0, @SerializedName("pending_amount") val pendingAmount: Double = 0.0,
    val sent: Int = 0, @SerializedName("sent_amount") val sentAmount: Double = 0.0,
    val received: Int = 0, @SerializedName("received_amount") val receivedAmount: Double = 0.0,
    val rejected: Int = 0, val outstanding: Double = 0.0,
    @SerializedName("last_claim") val lastClaim: String? = null
)
