package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class MemoItem(
    val id: Int = 0,
    @SerializedName("memo_number") val memoNumber: String? = null,
    val subject: String = ""
)
