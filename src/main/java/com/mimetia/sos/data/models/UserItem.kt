/*
 * Describes a user account read by Gson from JSON, with role, city, vehicle number, active state
 * and four permission flags taken from snake_case keys.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep the defaults: role "user", and every permission is granted except delete.
 */
data class UserItem(
    val id: Int = 0,
    val username: String = "",
    @SerializedName("full_name") val fullName: String? = null,
    val role: String = "user",
    val city: String? = null,
    @SerializedName("vehicle_number") val vehicleNumber: String? = null,
    @SerializedName("can_write") val canWrite: Boolean = true,
    @SerializedName("can_edit") val canEdit: Boolean = true,
    @SerializedName("can_delete") val canDelete: Boolean = false,
    @SerializedName("can_read") val canRead: Boolean = true,
    @SerializedName("is_active") val isActive: Boolean = true
)
