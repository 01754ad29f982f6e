/*
 * One dashboard mix entry; fg defaults to a fixed hex colour string.
 */
package com.mimetia.sos.data.models

data class DashMix(
    val key: String = "",
    val label: String = "",
    val count: Int = 0,
    val pct: Double = 0.0,
    val fg: String = "#1D4ED8"
)
