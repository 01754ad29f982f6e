/*
 * Holds a case count and money fields matching AccVeh's, with every default zero; @Keep stops code
 * shrinking from removing or renaming it.
 */
package com.mimetia.sos.data.models

import androidx.annotation.Keep

@Keep data class AccVehTotals(val cases: Int = 0, val invoiced: Double = 0.0, val collected: Double = 0.0,
                              val expenses: Double = 0.0, val net: Double = 0.0, val outstanding: Double = 0.0)
