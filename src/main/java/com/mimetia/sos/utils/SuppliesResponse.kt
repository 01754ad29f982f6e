package com.mimetia.sos.utils

/** استجابة قائمة المستلزمات: { "ok": true, "items": [ {...}, ... ] } */
data class SuppliesResponse(
    val ok: Boolean = false,
    val items: List<SupplyItem>? = null
)
