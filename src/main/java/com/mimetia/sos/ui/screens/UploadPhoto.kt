/*
 * Compresses a chosen image and posts it as a multipart form, authenticated with the session
 * token, then returns the reply parsed as JSON. execute() is synchronous, so this suspend function
 * blocks whichever thread calls it until the response arrives or a timeout fires.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.net.Uri
import com.mimetia.sos.utils.PhotoUtil
import com.mimetia.sos.utils.Tr
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// رفع الصورة الشخصية: نضغطها ثم نرسلها multipart إلى /api/mobile/upload-photo.
suspend fun uploadPhoto(ctx: Context, uri: Uri, fragment: MyProfileFragment): JSONObject {
        val bytes = PhotoUtil.compress(ctx, uri)
        // Empty compressed output aborts before any network work, with a message the caller can
        // show.
        if (bytes.isEmpty()) throw Exception( Tr.t("تعذّر قراءة الصورة"))

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("photo", "photo.jpg",
                bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = Request.Builder()
            .url(fragment.session.baseUrl.trimEnd('/') + "/api/mobile/upload-photo")
            .header("X-Auth-Token", fragment.session.token)
            .post(body)
            .build()
        // use closes the response. The status code is not inspected, so an error reply's body is
        // parsed the same way. A missing body becomes an empty object.
        return client.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
}
