/*
 * Models one expense record, mapping snake_case JSON keys such as expense_date and can_edit onto
 * camelCase properties through Gson.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent keys leave 0, null or false, and editing and deleting
 * stay off unless granted.
 */
data class ExpenseItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("category") val category: String? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("expense_date") val expenseDate: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("employee_id") val employeeId: Int? = null,
    @SerializedName("employee_name") val employeeName: String? = null,
    @SerializedName("vehicle_id") val vehicleId: Int? = null,
    @SerializedName("vehicle_number") val vehicleNumber: String? = null,
    @SerializedName("created_by_name") val createdByName: String? = null,
    @SerializedName("can_edit") val canEdit: Boolean = false,
    @SerializedName("can_delete") val canDelete: Boolean = false
)
