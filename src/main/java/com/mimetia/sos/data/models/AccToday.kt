package com.mimetia.sos.data.models

import androidx.annotation.Keep

// ── Accounting / Revenue ───────────────────────────────────────────
@Keep
data class AccToday(val collected: Double = 0.0, val expenses: Double = 0.0, val cases: Int = 0, val payments: Int = 0)
