/*
 * A failed query and zero pending rows both yield 0, so callers cannot tell them apart.
 */
package com.mimetia.sos.ui.screens

import com.mimetia.sos.data.local.AppDatabase

/** Reads the pending count, or 0 when the query fails. */
internal suspend fun pendingCount(db: AppDatabase): Int = try {
    db.patientDao().pendingCount().toInt()
} catch (_: Exception) {
    0
}
