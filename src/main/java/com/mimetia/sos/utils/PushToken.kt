/*
 * Sends the device's Firebase push token to the backend once a session exists. register returns at
 * once unless both a session token and a base URL are stored. It then initialises ApiClient from
 * SessionManager and either sends the token it was given or asks Firebase for the current one.
 * Every failure is swallowed silently.
 */
package com.mimetia.sos.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PushToken {

    fun register(c: Context, token: String? = null) {
        val s = SessionManager(c)
        if (s.token.isEmpty() || s.baseUrl.isEmpty()) return
        com.mimetia.sos.data.api.ApiClient.init(s.baseUrl, s.token, s.deviceId)
        if (token != null) { sendToken(token); return }
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().token
                .addOnSuccessListener { t -> if (!t.isNullOrBlank()) sendToken(t) }
        } catch (_: Exception) {}
    }

    /**
     * Each call launches a new IO-dispatcher scope that no lifecycle owns, so the request runs to
     * completion even after the caller is gone.
     */
    private fun sendToken(token: String) = CoroutineScope(Dispatchers.IO).launch {
        try {
            com.mimetia.sos.data.api.ApiClient.get()
                .registerFcmToken(com.google.gson.JsonObject().also { it.addProperty("token", token) })
        } catch (_: Exception) {}
    }
}
