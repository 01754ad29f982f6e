package com.mimetia.sos.data.local.entities

/** A patient profile's medical card as last pulled from the server (table profiles_local). */
data class ProfileEntity(
    val id: Int = 0,
    val label: String = "",
    val idNumber: String = "",
    val phone: String = "",
    val bloodType: String = "",
    val allergies: String = "",
    val chronicDiseases: String = "",
    val medications: String = ""
)
