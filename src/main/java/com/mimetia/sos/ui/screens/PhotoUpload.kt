/*
 * Compresses the picked image with PhotoUtil and posts it as a multipart form to the session's
 * server, then returns the parsed JSON reply. run() makes a blocking call through execute(), so
 * callers must invoke it off the main thread.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.net.Uri
import com.mimetia.sos.utils.PhotoUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Multipart upload of the (compressed) profile photo to the server. */
private class PhotoUpload(
    private val ctx: Context,
    private val uri: Uri,
    private val fragment: MyProfileFragment,
) {
    fun run(): JSONObject {
        val bytes = PhotoUtil.compress(ctx, uri)
        // An empty compression result stops the upload before any network call.
        if (bytes.isEmpty()) throw Exception("تعذّر قراءة الصورة")
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build()
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", "photo.jpg",
                bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // trimEnd avoids a double slash: a base URL of "host/" becomes
        // "host/api/mobile/upload-photo".
        val url = fragment.session.baseUrl.trimEnd('/') + "/api/mobile/upload-photo"
        val req = Request.Builder().url(url)
            .header("X-Auth-Token", fragment.session.token).post(form).build()
        // A missing body parses as an empty JSON object; use closes the response before returning.
        client.newCall(req).execute().use { resp -> return JSONObject(resp.body?.string() ?: "{}") }
    }
}
