package com.mimetia.sos.data.models

data class MetaEmployee(val id: Int = 0, val name: String = "")
