package com.mimetia.sos.ui.screens

import com.mimetia.sos.data.models.CrewItem

/**
 * Extracts the display name from a [CrewItem], for use as a `joinToString`
 * transform.
 */
internal val CrewItemName = fun(it: CrewItem): CharSequence = it.name
