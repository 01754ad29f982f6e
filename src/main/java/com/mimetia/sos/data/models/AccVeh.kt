/*
 * Holds one vehicle's accounting figures: case count, invoiced, collected, outstanding, expenses,
 * net, rate and share. It also carries a cats list of AccVehCat breakdown entries, which is empty
 * by default.
 */
package com.mimetia.sos.data.models

import androidx.annotation.Keep

@Keep
data class AccVeh(val id: Int = 0, val number: String = "", val city: String = "", val model: String = "",
                  val type: String = "normal", val cases: Int = 0, val invoiced: Double = 0.0,
                  val collected: Double = 0.0, val outstanding: Double = 0.0, val expenses: Double = 0.0,
                  val net: Double = 0.0, val rate: Double = 0.0, val share: Double = 0.0,
                  val cats: List<AccVehCat> = emptyList())
