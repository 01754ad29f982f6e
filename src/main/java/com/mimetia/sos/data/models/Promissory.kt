/*
 * Holds one promissory record as read from or written to JSON with Gson. Annotated properties map
 * to snake_case keys, while id, amount and status use their own names. The class carries no logic,
 * so any rule about these values lives in the code that builds or reads it.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use.
 * A key missing from the JSON therefore keeps its default. For example, a body without status
 * yields "pending", and one without amount yields 0.0. The p_ and g_ groups repeat the same six
 * contact fields.
 */
data class Promissory(
    val id: Int = 0,
    @SerializedName("patient_id") val patientId: Int? = null,
    @SerializedName("invoice_number") val invoiceNumber: String? = null,
    @SerializedName("report_number") val reportNumber: String? = null,
    @SerializedName("car_number") val carNumber: String? = null,
    @SerializedName("service_type") val serviceType: String? = null,
    @SerializedName("transport_from") val transportFrom: String? = null,
    @SerializedName("transport_to") val transportTo: String? = null,
    @SerializedName("p_name") val pName: String? = null,
    @SerializedName("p_id_number") val pIdNumber: String? = null,
    @SerializedName("p_phone") val pPhone: String? = null,
    @SerializedName("p_address") val pAddress: String? = null,
    @SerializedName("p_house_number") val pHouseNumber: String? = null,
    @SerializedName("p_neighborhood") val pNeighborhood: String? = null,
    @SerializedName("g_name") val gName: String? = null,
    @SerializedName("g_id_number") val gIdNumber: String? = null,
    @SerializedName("g_phone") val gPhone: String? = null,
    @SerializedName("g_address") val gAddress: String? = null,
    @SerializedName("g_house_number") val gHouseNumber: String? = null,
    @SerializedName("g_neighborhood") val gNeighborhood: String? = null,
    @SerializedName("receipt_number") val receiptNumber: String? = null,
    val amount: Double = 0.0,
    val status: String = "pending",
    @SerializedName("service_date") val serviceDate: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("paid_by_name") val paidByName: String? = null,
    @SerializedName("paid_by_emp_id") val paidByEmpId: Int? = null,
    @SerializedName("paid_date") val paidDate: String? = null
)
