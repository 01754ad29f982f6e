/*
 * Holds one alert's text fields; lvl defaults to "info" when the JSON omits it.
 */
package com.mimetia.sos.data.models

data class DashAlert(
    val lvl:   String = "info",
    val icon:  String = "",
    val title: String = "",
    val desc:  String = "",
    val url:   String = ""
)
