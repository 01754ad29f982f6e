/*
 * Holds one patient transport record as parsed from snake_case JSON through Gson's @SerializedName
 * mappings, covering identity, trip, vitals, clinical notes, signatures, payments and equipment.
 * Computed properties derive the display name, money totals and a payment label from the stored
 * fields on each read, so nothing has to be kept in sync when a copy changes a field.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so callers can build a record by naming only the fields they
 * know; nullable fields mark values that may be absent.
 */
data class Patient(
    val id: Int = 0,
    val name: String = "",
    @SerializedName("father_name") val fatherName: String? = null,
    @SerializedName("family_name") val familyName: String? = null,
    val age: Int? = null,
    val gender: String? = null,
    val phone: String? = null,
    @SerializedName("id_number") val idNumber: String? = null,
    @SerializedName("ambulance_type") val ambulanceType: String? = null,
    @SerializedName("from_city") val fromCity: String? = null,
    @SerializedName("to_city") val toCity: String? = null,
    @SerializedName("payment_type") val paymentType: String = "paid",
    val price: Double = 0.0,
    @SerializedName("transfer_to") val transferTo: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("receipt_number") val receiptNumber: String? = null,
    @SerializedName("blood_pressure") val bloodPressure: String? = null,
    val pulse: Int? = null,
    val temperature: Double? = null,
    val oxygen: Int? = null,
    @SerializedName("blood_sugar") val bloodSugar: String? = null,
    val awareness: String? = null,
    val breathing: String? = null,
    @SerializedName("case_nature") val caseNature: String? = null,
    @SerializedName("case_nature_other") val caseNatureOther: String? = null,
    @SerializedName("profile_id") val profileId: Int? = null,
    @SerializedName("blood_type") val bloodType: String? = null,
    @SerializedName("case_description") val caseDescription: String? = null,
    @SerializedName("care_provided") val careProvided: String? = null,
    val payments: List<Payment> = emptyList(),
    @SerializedName("created_by_name") val createdByName: String? = null,
    @SerializedName("created_by_emp_id") val createdByEmpId: Int? = null,
    val equipment: List<EquipmentItem> = emptyList(),
    @SerializedName("insurance_type") val insuranceType: String? = null,
    @SerializedName("insurance_company") val insuranceCompany: String? = null,
    @SerializedName("insurance_status") val insuranceStatus: String? = null,
    @SerializedName("about_service") val aboutService: String? = null,
    val allergy: String? = null,
    val medications: String? = null,
    @SerializedName("chronic_diseases") val chronicDiseases: String? = null,
    val notes: String? = null,
    @SerializedName("extra_names") val extraNames: String? = null,
    val address: String? = null,
    @SerializedName("accident_scene") val accidentScene: String? = null,
    @SerializedName("pulse_status") val pulseStatus: String? = null,
    @SerializedName("breath_rate") val breathRate: Int? = null,
    @SerializedName("temp_status") val tempStatus: String? = null,
    @SerializedName("gcs_eyes") val gcsEyes: Int? = null,
    @SerializedName("gcs_verbal") val gcsVerbal: Int? = null,
    @SerializedName("gcs_motor") val gcsMotor: Int? = null,
    @SerializedName("skin_color") val skinColor: Int? = null,
    @SerializedName("sig_paramedic") val sigParamedic: String? = null,
    @SerializedName("sig_nurse") val sigNurse: String? = null,
    val triage: String? = null,
    @SerializedName("chief_complaint") val chiefComplaint: String? = null,
    val disposition: String? = null,
    @SerializedName("epcr_issues") val epcrIssues: List<String>? = null
) {
    // Nulls are dropped by listOfNotNull, so name "Ali" with fatherName null and familyName
    // "Hasan" gives "Ali Hasan"; name is non-null and always comes first.
    val fullName: String get() = listOfNotNull(name, fatherName, familyName).joinToString(" ")
    // Sums every payment amount, giving 0.0 when the list is empty.
    val totalPaid: Double get() = payments.sumOf { it.amount }
    val eqTotal: Double get() = equipment.sumOf { it.price }
    // The base price plus all equipment prices, for example 100.0 plus 20.0 and 30.0 gives 150.0.
    val grandTotal: Double get() = price + eqTotal
    // Continuing the example, payments of 80.0 leave 70.0; the result goes below zero if payments
    // exceed grandTotal.
    val remaining: Double get() = grandTotal - totalPaid
    // Maps the four known payment types to Arabic labels and returns any other value unchanged.
    val paymentLabel: String get() = when (paymentType) {
        "paid" -> "مدفوع"
        "debt" -> "دين"
        "insurance" -> "تأمين"
        "free" -> "مجاني"
        else -> paymentType
    }
}
