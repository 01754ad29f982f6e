/*
 * A shorter user record of id, username, full name and role, read from JSON by Gson.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class UserLinkItem(
    val id: Int = 0,
    val username: String = "",
    @SerializedName("full_name") val fullName: String? = null,
    val role: String = "user",
)
