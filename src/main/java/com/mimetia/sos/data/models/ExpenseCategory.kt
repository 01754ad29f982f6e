/*
 * Pairs an optional category name with a total amount that defaults to zero.
 */
package com.mimetia.sos.data.models

data class ExpenseCategory(
    val category: String? = null,
    val total: Double = 0.0
)
