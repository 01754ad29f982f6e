package com.mimetia.sos.data.api

import com.google.gson.JsonObject

/** Fleet-side reports about SOS alerts. */
object FleetApi {

    /** Tells the server this device has seen the alert; a failure is ignored. */
    suspend fun markSeen(id: Int): Boolean = try {
        ApiClient.get().ackSos(id, JsonObject()).isSuccessful
    } catch (_: Exception) { false }
}
