package com.mimetia.sos.data.models

/** Modelo genérico de respuesta API. */

data class ApiResponse<T>(
    val ok: Boolean,
    val data: T? = null,
    val msg: String? = null,
    val message: String? = null,
    val error: String? = null
)
