package com.mimetia.sos.data.models

/** A blank equipment row for the patient form: an [EquipmentItem] whose missing id reads as 0. */
fun Equipment(id: Int?, name: String, price: Double) = EquipmentItem(id ?: 0, name, price)
