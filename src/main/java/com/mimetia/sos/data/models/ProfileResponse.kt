/*
 * Pairs a success flag with an optional User from a profile reply.
 */
package com.mimetia.sos.data.models

data class ProfileResponse(
    val ok: Boolean,
    val user: User? = null
)
