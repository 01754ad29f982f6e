package com.mimetia.sos.ui.screens

/**
 * A navigation menu entry; [screen] is the native fragment and [web] an
 * optional web path.
 */
data class NavItem(
    val icon: String,
    val label: String,
    val screen: Screen?,
    val adminOnly: Boolean = false,
    val group: String = "home",
    val web: String? = null,
    val staffOnly: Boolean = false,
    val writeOnly: Boolean = false,
)
