/*
 * A vehicle as Gson reads it from JSON; missing keys fall back to type "normal", active true, id 0
 * and an empty number.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class Vehicle(
    val id: Int = 0,
    val number: String = "",
    @SerializedName("vehicle_type") val vehicleType: String = "normal",
    val city: String? = null,
    val model: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
)
