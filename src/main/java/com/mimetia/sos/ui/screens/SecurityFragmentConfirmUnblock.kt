/*
 * Sends the unblock request, passing the given IP as the only pair to ApiClient.json.
 */
package com.mimetia.sos.ui.screens

import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import retrofit2.Response

internal suspend fun confirmUnblockCall(ip: String): Response<JsonObject> {
    return ApiClient.get().unblockIp(
        ApiClient.json("ip" to ip)
    )
}
