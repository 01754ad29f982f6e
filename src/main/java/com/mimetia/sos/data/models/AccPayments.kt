/*
 * Wraps one page of payments with period totals and per-method shares, decoded as a single Gson
 * response.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * page and pages default to 1, so a response without paging reads as one page; items holds
 * AccPayment rows, methods holds AccShare entries.
 */
data class AccPayments(
    val period:   String    = "",
    val from:     String    = "",
    val to:       String    = "",
    val count:    Int       = 0,
    val total:    Double    = 0.0,
    val waived:   Double    = 0.0,
    val avg:      Double    = 0.0,
    val patients: Int       = 0,
    val methods:  List<AccShare>   = emptyList(),
    val items:    List<AccPayment> = emptyList(),
    val page:     Int       = 1,
    val pages:    Int       = 1,
    // Server-sent permission flags for editing and deleting payments.
    @SerializedName("can_edit")   val canEdit: Boolean = false,
    @SerializedName("can_delete") val canDelete: Boolean = false
)
