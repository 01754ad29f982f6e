/*
 * Holds one category's amount and pct for AccVeh.cats, with emoji and fg display defaults.
 */
package com.mimetia.sos.data.models

import androidx.annotation.Keep

@Keep data class AccVehCat(val cat: String = "", val amount: Double = 0.0,
                           val emoji: String = "📦", val fg: String = "#475569", val pct: Double = 0.0)
