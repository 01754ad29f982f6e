package com.mimetia.sos.data.models

// ─── ACCOUNTING MODELS ────────────────────────────────────────────────────
data class AccChg(
    val collected: Double? = null,
    val expenses: Double? = null,
    val cases: Double? = null
)
