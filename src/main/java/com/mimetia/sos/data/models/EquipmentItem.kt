/*
 * Describes one equipment item by id, name and a Double price, all defaulting to zero or empty.
 */
package com.mimetia.sos.data.models

data class EquipmentItem(val id: Int = 0, val name: String = "", val price: Double = 0.0)
