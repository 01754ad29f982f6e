package com.mimetia.sos.data.models

/** قائمة المرضى. */
data class PtList(
    val ok: Boolean = false,
    val items: List<PtRow> = emptyList(),
    val stats: PtStats = PtStats(),
    val counts: Map<String, Int> = emptyMap(),
    val page: Int = 1,
    val pages: Int = 1,
    @com.google.gson.annotations.SerializedName("is_admin") val isAdmin: Boolean = false,
    val tabs: List<PtOpt> = emptyList(),
    val periods: List<PtOpt> = emptyList(),
    val sorts: List<PtOpt> = emptyList(),
    @com.google.gson.annotations.SerializedName("can_write") val canWrite: Boolean = false,
    @com.google.gson.annotations.SerializedName("can_edit") val canEdit: Boolean = false,
    @com.google.gson.annotations.SerializedName("can_delete") val canDelete: Boolean = false
)
