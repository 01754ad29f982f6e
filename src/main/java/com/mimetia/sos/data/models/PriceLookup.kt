/*
 * The result of a price lookup, holding an ok flag and a price that defaults to 0.0.
 */
package com.mimetia.sos.data.models

data class PriceLookup(
    val ok: Boolean,
    val price: Double = 0.0
)
