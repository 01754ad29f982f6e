package com.mimetia.sos.data.local.dao

import com.mimetia.sos.data.local.entities.SyncQueueEntity

/** The upload queue (table sync_queue), oldest entry first. */
interface SyncQueueDao {
    suspend fun insert(item: SyncQueueEntity): Long
    suspend fun getAll(): List<SyncQueueEntity>
    suspend fun delete(id: Int)
    suspend fun incAttempts(id: Int)
    suspend fun count(): Int
}
