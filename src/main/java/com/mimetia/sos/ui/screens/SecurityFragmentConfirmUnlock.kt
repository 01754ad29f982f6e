/*
 * Sends the unlock request with a new empty JsonObject as its body.
 */
package com.mimetia.sos.ui.screens

import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import retrofit2.Response

internal suspend fun confirmUnlockCall(): Response<JsonObject> {
    return ApiClient.get().unlockSystemRaw(JsonObject())
}
