package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Typed form of the login reply; LoginActivity parses the same reply raw.
 */
data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val user: User? = null,
    val message: String? = null,
    @SerializedName("fcm_topic") val fcmTopic: String? = null
)
