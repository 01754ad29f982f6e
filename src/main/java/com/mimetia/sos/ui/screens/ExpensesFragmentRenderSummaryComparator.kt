/*
 * Each compare builds a value comparator, reverses it and applies it to both arguments after
 * casting them to map entries.
 */
package com.mimetia.sos.ui.screens

import java.util.Comparator

// Orders summary entries by their value, highest first.
class ExpensesFragmentRenderSummaryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byTotal: Comparator<Map.Entry<String, Double>> = compareBy { it: Map.Entry<String, Double> ->
            it.value
        }
        // With values 5.0 and 9.0 the result is positive, so 9.0 sorts first.
        return byTotal.reversed().compare(a as Map.Entry<String, Double>, b as Map.Entry<String, Double>)
    }
}
