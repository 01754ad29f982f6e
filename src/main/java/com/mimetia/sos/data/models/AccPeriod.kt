/*
 * Holds summary figures for one period, each defaulting to zero.
 */
package com.mimetia.sos.data.models

data class AccPeriod(
    val collected: Double = 0.0,
    val expenses: Double = 0.0,
    val cases: Int = 0,
    val net: Double = 0.0
)
