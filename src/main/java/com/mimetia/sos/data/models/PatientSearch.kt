/*
 * A patient search result with a numeric id, a label and an id_number defaulting to empty.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

data class PatientSearch(
    val id: Int,
    val label: String,
    @SerializedName("id_number") val idNumber: String = ""
)
