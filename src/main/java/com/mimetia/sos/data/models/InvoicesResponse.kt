package com.mimetia.sos.data.models

/**
 * counts is keyed by payment type ("all", "paid", "insurance", "debt", "free").
 */
data class InvoicesResponse(
    val summary: InvoiceSummary = InvoiceSummary(),
    val counts: Map<String, Int> = emptyMap(),
    val items: List<InvoiceRow> = emptyList()
)
