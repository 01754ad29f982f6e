/*
 * Key, label and count entry that PtList uses for its tabs, periods and sorts.
 */
package com.mimetia.sos.data.models

data class PtOpt(
    val key: String = "",
    val label: String = "",
    val count: Int = 0
)
