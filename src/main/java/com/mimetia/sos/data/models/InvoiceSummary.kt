/*
 * Totals of invoice count and of due, paid and remaining amounts.
 */
package com.mimetia.sos.data.models

data class InvoiceSummary(
    val count: Int = 0, val due: Double = 0.0,
    val paid: Double = 0.0, val remaining: Double = 0.0
)
