package com.mimetia.sos.data.models

/** بند تأمين داخل ملف المريض. */
data class PtClaim(
    val company: String = "",
    val status: String = "",
    @com.google.gson.annotations.SerializedName("status_ar") val statusAr: String = "",
    val fg: String = "#64748B",
    val bg: String = "#F1F5F9",
    val amount: Double = 0.0
)
