/*
 * Holds a message with a nullable body and a type that defaults to "info".
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class SystemMessage(
    val id: Int = 0,
    val title: String = "",
    val body: String? = null,
    @SerializedName("type") val type: String = "info",
    val time: String = ""
)
