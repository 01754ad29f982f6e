/*
 * Per-city destination entry whose count and pct default to zero when absent.
 */
package com.mimetia.sos.data.models

data class DashDest(
    val city: String = "", val count: Int = 0, val pct: Double = 0.0,
)
