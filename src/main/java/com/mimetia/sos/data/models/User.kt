/*
 * Models a user with a role, permission flags and optional profile fields, and derives a display
 * name and admin check from them.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int = 0,
    val username: String = "",
    @SerializedName("full_name") val fullName: String? = null,
    val role: String = "user",
    val city: String? = null,
    @SerializedName("vehicle_number") val vehicleNumber: String? = null,
    @SerializedName("can_read") val canRead: Boolean = true,
    @SerializedName("can_write") val canWrite: Boolean = true,
    @SerializedName("can_edit") val canEdit: Boolean = true,
    @SerializedName("can_delete") val canDelete: Boolean = false,
    val photo: String? = null
) {
    /**
     * Falls back to username when fullName is null or blank, so a fullName of " " shows the
     * username.
     */
    val displayName: String
        get() = fullName?.takeIf { it.isNotBlank() } ?: username

    /**
     * Case-sensitive exact match, so the default role "user" is not admin.
     */
    val isAdmin: Boolean
        get() = role == "admin"
}
