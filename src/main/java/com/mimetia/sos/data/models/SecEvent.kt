/*
 * Holds one security event with its IP, time and severity, which defaults to low.
 */
package com.mimetia.sos.data.models

data class SecEvent(
    val type: String = "",
    val label: String = "",
    val icon: String = "",
    val msg: String = "",
    val ip: String = "",
    val sev: String = "low",
    val time: String = "",
)
