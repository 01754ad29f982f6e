/*
 * Holds one blocked IP entry with its reason, times, hit count and expiry flag.
 */
package com.mimetia.sos.data.models

data class SecBlocked(
    val ip: String = "",
    val reason: String = "",
    val time: String = "",
    val expires: String = "",
    val count: Int = 1,
    val expired: Boolean = false,
)
