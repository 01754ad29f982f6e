/*
 * Records an IP address, its count, and whether it is blocked.
 */
package com.mimetia.sos.data.models

data class SecTopIp(
    val ip: String = "",
    val count: Int = 0,
    val blocked: Boolean = false
)
