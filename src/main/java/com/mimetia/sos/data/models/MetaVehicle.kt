package com.mimetia.sos.data.models

data class MetaVehicle(val id: Int = 0, val number: String = "")
