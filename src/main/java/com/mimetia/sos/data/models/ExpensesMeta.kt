/*
 * Carries the choice lists and permission flags that go with expense data.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Missing lists read as empty and missing flags as false, so nothing is offered or permitted by
 * default.
 */
data class ExpensesMeta(
    val categories: List<String> = emptyList(),
    val vehicles: List<MetaVehicle> = emptyList(),
    val employees: List<MetaEmployee> = emptyList(),
    @SerializedName("user_vehicle_id") val userVehicleId: Int? = null,
    @SerializedName("can_edit") val canEdit: Boolean = false,
    @SerializedName("can_delete") val canDelete: Boolean = false,
    @SerializedName("is_admin") val isAdmin: Boolean = false
)
