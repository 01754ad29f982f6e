/*
 * Wraps a list of city name strings together with an ok flag.
 */
package com.mimetia.sos.data.models

data class CitiesResponse(val ok: Boolean, val cities: List<String>)
