package com.mimetia.sos.data.local.entities

/**
 * One queued change waiting for upload (table sync_queue). localId is the local patient row, or
 * the profile id for UPDATE_PROFILE_MEDICAL; payload is the request body as JSON text.
 */
data class SyncQueueEntity(
    val id: Int = 0,
    val action: String = "",
    val localId: Int = 0,
    val payload: String = "",
    val attempts: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
