/*
 * Holds one breakdown entry: key, label, amount, count, pct and hex colour.
 */
package com.mimetia.sos.data.models

data class AccShare(
    val key:    String  = "",
    val label:  String  = "",
    val amount: Double  = 0.0,
    val count:  Int     = 0,
    val pct:    Double  = 0.0,
    val fg:     String  = "#15803D"
)
