/*
 * Gson-read dashboard fleet entry; every parameter has a default, so absent JSON keys keep those
 * values, and a missing mins stays null.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class DashFleet(
    val id: Int = 0,
    val number: String = "",
    val icu: Boolean = false,
    val city: String = "",
    val crew: List<String> = emptyList(),
    @SerializedName("cases_today") val casesToday: Int = 0,
    val checked: Boolean = false,
    val mins: Int? = null
)
