/*
 * Aggregate totals across companies, as Int counts and Double sums.
 */
package com.mimetia.sos.data.models

data class InsuranceTotals(
    val companies: Int = 0, val claims: Int = 0, val outstanding: Double = 0.0,
    val received: Double = 0.0, val pending: Int = 0, val sent: Int = 0
)
