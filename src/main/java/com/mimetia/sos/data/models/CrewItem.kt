/*
 * Holds an id and a name, defaulting to 0 and an empty string.
 */
package com.mimetia.sos.data.models

data class CrewItem(val id: Int = 0, val name: String = "")
