package com.mimetia.sos.data.models

data class LoginRequest(val username: String, val password: String)
