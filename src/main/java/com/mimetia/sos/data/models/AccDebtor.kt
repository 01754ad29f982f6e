/*
 * Immutable debtor record with remaining and total amounts, and its date kept as a String; every
 * field has a default.
 */
package com.mimetia.sos.data.models

data class AccDebtor(
    val id: Int = 0,
    val name: String = "",
    val remaining: Double = 0.0,
    val total: Double = 0.0,
    val type: String = "",
    val date: String = ""
)
