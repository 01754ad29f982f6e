package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * Reply of the lockdown-status poll. Splash caches the subscription and maintenance fields; the
 * monitors act on locked and reason only.
 */
data class LockdownStatus(
    val locked: Boolean = false,
    val reason: String? = null,
    @SerializedName("sub_expired") val subExpired: Boolean = false,
    @SerializedName("sub_end_date") val subEndDate: String? = null,
    @SerializedName("sub_days_left") val subDaysLeft: Int? = null,
    val maintenance: Boolean = false,
    @SerializedName("maintenance_msg") val maintenanceMsg: String? = null
)
