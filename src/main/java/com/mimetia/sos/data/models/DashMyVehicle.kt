/*
 * Holds one vehicle's number, city, model, crew names and two flags, each defaulting to empty or
 * false.
 */
package com.mimetia.sos.data.models

data class DashMyVehicle(val number: String = "", val icu: Boolean = false, val city: String = "",
    val model: String = "", val crew: List<String> = emptyList(), val checked: Boolean = false)
