/*
 * Holds one day's high, medium and low counts, and whether it is today.
 */
package com.mimetia.sos.data.models

data class SecDay(
    val d: String = "",
    val lbl: String = "",
    val today: Boolean = false,
    val high: Int = 0,
    val medium: Int = 0,
    val low: Int = 0,
)
