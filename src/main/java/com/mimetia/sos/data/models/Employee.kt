/*
 * Maps a JSON employee record, using Gson's SerializedName so snake_case keys fill camelCase
 * properties, with name and job each kept in three suffixed variants.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor Gson can use, leaving
 * absent keys at these defaults.
 */
data class Employee(
    val id: Int = 0,
    @SerializedName("name_ar") val nameAr: String? = null,
    @SerializedName("name_en") val nameEn: String? = null,
    @SerializedName("name_he") val nameHe: String? = null,
    @SerializedName("job_ar") val jobAr: String? = null,
    @SerializedName("job_en") val jobEn: String? = null,
    @SerializedName("job_he") val jobHe: String? = null,
    @SerializedName("id_number") val idNumber: String? = null,
    @SerializedName("blood_type") val bloodType: String? = null,
    val phone: String? = null,
    val photo: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("card_expiry") val cardExpiry: String? = null,
    @SerializedName("emp_level") val empLevel: String? = null
)
