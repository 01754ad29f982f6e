/*
 * Reports a device's ok and blocked flags plus an optional reason, which may be null.
 */
package com.mimetia.sos.data.models

data class DeviceStatus(val ok: Boolean = false, val blocked: Boolean = false, val reason: String? = null)
