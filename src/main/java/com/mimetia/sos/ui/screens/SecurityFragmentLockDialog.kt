/*
 * Sends the system lock request, passing the caller's reason as the only pair to ApiClient.json.
 */
package com.mimetia.sos.ui.screens

import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import retrofit2.Response

/**
 * طلب قفل النظام مع ذكر السبب.
 */
internal suspend fun securityLockDialogCall(reason: String): Response<JsonObject> {
    return ApiClient.get()
        .lockSystemRaw(ApiClient.json("reason" to reason))
}
