package com.mimetia.sos.data.local.dao

import com.mimetia.sos.data.local.entities.PatientEntity

/**
 * Local patient records (table patients_local). PatientDao_Impl holds the SQL. Date arguments are
 * LIKE patterns or text cut-offs compared with createdAt.
 */
interface PatientDao {
    suspend fun insert(patient: PatientEntity): Long
    suspend fun update(patient: PatientEntity)
    suspend fun markSynced(lid: Int, sid: Int, status: String = "synced")
    suspend fun deleteOldSynced(before: String)
    suspend fun getByDate(datePct: String): List<PatientEntity>
    suspend fun search(query: String): List<PatientEntity>
    suspend fun getPending(): List<PatientEntity>
    suspend fun getByLocalId(id: Int): PatientEntity?
    suspend fun getByServerId(sid: Int): PatientEntity?
    suspend fun findUnlinked(name: String, family: String, datePct: String): PatientEntity?
    suspend fun pendingCount(): Int
}
