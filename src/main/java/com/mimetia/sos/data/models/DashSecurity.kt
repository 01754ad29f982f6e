/*
 * Groups five integer security counts, each defaulting to zero.
 */
package com.mimetia.sos.data.models

public data class DashSecurity(val total: Int = 0, val high: Int = 0, val medium: Int = 0, val brute: Int = 0, val fails: Int = 0)
