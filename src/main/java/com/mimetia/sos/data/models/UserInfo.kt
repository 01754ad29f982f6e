/*
 * Holds a person's profile as Gson reads it from JSON, with name and job given separately per
 * language, plus blood type, ID number and photo.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a missing JSON key leaves it null, and the annotations map the
 * snake_case keys onto these names.
 */
data class UserInfo(
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("name_ar") val nameAr: String? = null,
    @SerializedName("name_en") val nameEn: String? = null,
    @SerializedName("name_he") val nameHe: String? = null,
    @SerializedName("job_ar") val jobAr: String? = null,
    @SerializedName("job_en") val jobEn: String? = null,
    @SerializedName("job_he") val jobHe: String? = null,
    @SerializedName("blood_type") val bloodType: String? = null,
    @SerializedName("id_number") val idNumber: String? = null,
    val photo: String? = null,
)
