/*
 * Per-day dashboard entry; absent JSON fields default to empty, zero or false.
 */
package com.mimetia.sos.data.models

data class DashDay(
    val d: String = "", val lbl: String = "", val wd: String = "",
    val cases: Int = 0, val collected: Double = 0.0,
    val today: Boolean = false,
)
