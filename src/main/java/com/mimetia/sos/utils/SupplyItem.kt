package com.mimetia.sos.utils

/** عنصر واحد في المستلزمات */
data class SupplyItem(
    val name: String = "",
    val group: String = "",
    val price: Double? = null
)
