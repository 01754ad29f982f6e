/*
 * Groups string items under one group label, both defaulting to empty.
 */
package com.mimetia.sos.data.models

data class SecReasonGroup(
    val group: String = "",
    val items: List<String> = emptyList()
)
