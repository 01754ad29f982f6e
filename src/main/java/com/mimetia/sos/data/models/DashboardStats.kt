/*
 * Carries a single integer count, today, which defaults to zero.
 */
package com.mimetia.sos.data.models

data class DashboardStats(val today: Int = 0)
