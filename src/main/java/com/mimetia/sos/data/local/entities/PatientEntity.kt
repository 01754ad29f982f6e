/*
 * Holds one patient transport record as an immutable value: identity, contact, trip and price,
 * medical history, vital signs and sync bookkeeping. Every field has a default, so an instance can
 * be built from any subset of fields, with readings kept as raw strings.
 */
package com.mimetia.sos.data.local.entities

/**
 * updatedAtLocal takes the clock time when built without it, but copy() keeps the old value unless
 * a new one is passed.
 */
data class PatientEntity(
    val localId: Int = 0,
    val serverId: Int = 0,
    val name: String = "",
    val fatherName: String = "",
    val familyName: String = "",
    val age: String = "",
    val gender: String = "",
    val phone: String = "",
    val idNumber: String = "",
    val address: String = "",
    val ambulanceType: String = "",
    val fromCity: String = "",
    val toCity: String = "",
    val price: Double = 0.0,
    val paymentType: String = "paid",
    val allergy: String = "",
    val chronicDiseases: String = "",
    val medications: String = "",
    val caseNature: String = "",
    val caseDescription: String = "",
    val awareness: String = "",
    val breathing: String = "",
    val pulseStatus: String = "",
    val bloodPressure: String = "",
    val pulse: String = "",
    val temperature: String = "",
    val oxygen: String = "",
    val bloodSugar: String = "",
    val transferTo: String = "",
    val notes: String = "",
    val receiptNumber: String = "",
    val createdAt: String = "",
    val syncStatus: String = "synced",
    val updatedAtLocal: Long = System.currentTimeMillis()
)
