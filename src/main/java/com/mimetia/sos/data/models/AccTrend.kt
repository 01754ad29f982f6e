/*
 * Holds collected, expenses and net amounts for one period, keyed by ym with a display label.
 */
package com.mimetia.sos.data.models

import androidx.annotation.Keep

@Keep
data class AccTrend(val ym: String = "", val label: String = "", val collected: Double = 0.0,
                    val expenses: Double = 0.0, val net: Double = 0.0)
