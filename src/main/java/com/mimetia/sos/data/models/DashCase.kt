/*
 * Carries one case row, with Gson reading ptypeAr from the key ptype_ar and other properties by
 * their own names.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep defaults: ptype "paid", the fixed pfg and pbg strings, and 0.0 for total and
 * remaining.
 */
data class DashCase(
    val id: Int = 0,
    val name: String = "",
    val from: String = "",
    val to: String = "",
    val icu: Boolean = false,
    val ptype: String = "paid",
    @SerializedName("ptype_ar") val ptypeAr: String = "",
    val pfg: String = "#15803D",
    val pbg: String = "#E7F5EC",
    val total: Double = 0.0,
    val remaining: Double = 0.0,
    val time: String = "",
    val date: String = "",
    val by: String = "",
    val vehicle: String = ""
)
