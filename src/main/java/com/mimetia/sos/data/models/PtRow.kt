/*
 * Holds one row of record data read with Gson, mapping the snake_case JSON keys id_number,
 * ptype_ar and status_ar onto camelCase properties.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps defaults
 * such as ptype "paid" and the two hex strings for absent keys.
 */
data class PtRow(
    val id: Int = 0, val name: String = "", val first: String = "",
    val age: Int? = null, val gender: String = "", val phone: String = "",
    @SerializedName("id_number") val idNumber: String = "",
    val receipt: String = "", val icu: Boolean = false,
    val from: String = "", val to: String = "", val dest: String = "",
    val ptype: String = "paid", @SerializedName("ptype_ar") val ptypeAr: String = "",
    val pfg: String = "#15803D", val pbg: String = "#E7F5EC",
    val due: Double = 0.0, val paid: Double = 0.0,
    val collected: Double = 0.0, val remaining: Double = 0.0,
    val pct: Int = 0, val status: String = "",
    @SerializedName("status_ar") val statusAr: String = "",
    val equip: Int = 0, val claim: PtClaim? = null,
    val by: String = "", val vehicle: String = "",
    val date: String = "", val time: String = ""
)
