/*
 * A recorded payment, where notes, by_name and by_emp_id may be null and the other fields default
 * to zero or empty.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class Payment(
    val id: Int = 0,
    val amount: Double = 0.0,
    val method: String = "",
    val notes: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("by_name") val byName: String? = null,
    @SerializedName("by_emp_id") val byEmpId: Int? = null
)
