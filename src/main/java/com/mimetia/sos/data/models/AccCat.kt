/*
 * Immutable category record holding an amount and pct with a hex colour string and an icon; every
 * field has a default.
 */
package com.mimetia.sos.data.models

data class AccCat(
    val cat: String = "",
    val amount: Double = 0.0,
    val pct: Double = 0.0,
    val fg: String = "#475569",
    val icon: String = "📦",
    val emoji: String? = null
)
