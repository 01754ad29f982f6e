/*
 * Holds one profile's medical, contact and trip details, with SerializedName mapping snake_case
 * JSON keys onto these properties.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps these
 * defaults for absent keys.
 */
data class ProfileResult(
    val id: Int = 0,
    val label: String = "",
    @SerializedName("id_number")
    val idNumber: String = "",
    val age: String = "",
    val gender: String = "",
    @SerializedName("blood_type")
    val bloodType: String = "",
    val allergies: String = "",
    @SerializedName("chronic_diseases")
    val chronicDiseases: String = "",
    val medications: String = "",
    val phone: String = "",
    val address: String = "",
    @SerializedName("trips_count")
    val tripsCount: Int = 0,
    @SerializedName("last_trip")
    val lastTrip: String = ""
)
