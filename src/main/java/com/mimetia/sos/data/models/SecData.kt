/*
 * Holds one security report as Gson reads it: lock state, overall level, stats, per-day counts,
 * events, and blocked and top IPs.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and JSON keys that are
 * absent keep these values.
 */
data class SecData(
    val ok: Boolean = false,
    val admin: Boolean = false,
    val locked: Boolean = false,
    @SerializedName("lock_info") val lockInfo: SecLockInfo? = null,
    @SerializedName("is_financial") val isFinancial: Boolean = false,
    @SerializedName("can_unlock") val canUnlock: Boolean = false,
    @SerializedName("unlock_block") val unlockBlock: String = "",
    val level: String = "ok",
    val stats: SecStats = SecStats(),
    val days: List<SecDay> = emptyList(),
    val events: List<SecEvent> = emptyList(),
    val blocked: List<SecBlocked> = emptyList(),
    @SerializedName("top_ips") val topIps: List<SecTopIp> = emptyList(),
    @SerializedName("lock_reasons") val lockReasons: List<SecReasonGroup> = emptyList(),
)
