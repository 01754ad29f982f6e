package com.mimetia.sos.ui.adapters

/** بطاقة واحدة في قوائم BaseListFragment: أيقونة، عنوان، سطر فرعي، وشارة اختيارية. */
data class CardItem(
    val id: Int,
    val icon: String,
    val title: String,
    val subtitle: String,
    val badge: String = "",
    val badgeColor: Int = 0,
    val tag: String? = null,
)
