/*
 * Returns locally stored patients by passing today plus a trailing % to the DAO's getByDate.
 */
package com.mimetia.sos.ui.screens

import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.local.entities.PatientEntity

suspend fun loadOfflineToday(db: AppDatabase, today: String): List<PatientEntity> {
    return db.patientDao().getByDate("$today%")
}
