/*
 * Pairs a lock's time and reason as strings, defaulting to empty.
 */
package com.mimetia.sos.data.models

data class SecLockInfo(
    val time: String = "",
    val reason: String = ""
)
