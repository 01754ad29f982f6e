/*
 * Carries one checklist record parsed by Gson; @SerializedName maps the snake_case JSON keys onto
 * these properties.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep them.
 */
data class ChecklistItem(
    val id: Int = 0,
    @SerializedName("car_number") val carNumber: String? = null,
    @SerializedName("paramedic_name") val paramedicName: String? = null,
    @SerializedName("check_date") val checkDate: String? = null,
    val shift: String? = null,
    @SerializedName("car_type") val carType: String? = null,
    @SerializedName("created_at") val createdAt: String = ""
)
