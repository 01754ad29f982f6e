/*
 * Caches the offline patient form HTML in app storage, with one file per server base URL and per
 * language, and refreshes it from the server using ETag conditional requests. file() builds the
 * path that both cached() and refresh() use. The ETag is stored in preferences under a key made
 * from that file name, so each cached copy keeps its own validator. refresh() writes a new body to
 * a temp file and renames it over the cached one.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.content.SharedPreferences
import com.mimetia.sos.data.api.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object FormPack {

    private const val FILE = "patient_form.html"

    internal fun file(ctx: Context): File {
        // Key the cache by base URL
        val key = SessionManager(ctx).baseUrl.hashCode().toUInt().toString(16)
        // Separate file per language so AR and EN forms never overwrite each other
        val lang = if (Tr.isEn) "en_" else ""
        // For example, a URL whose hash is -1 becomes "ffffffff", giving
        // "ffffffff_en_patient_form.html" in English and "ffffffff_patient_form.html" otherwise.
        return File(ctx.filesDir, "${key}_${lang}$FILE")
    }
    internal fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("form_pack", Context.MODE_PRIVATE)

    /** The locally cached form, or null if missing or too small. */
    fun cached(ctx: Context): String? {
        val f = file(ctx)
        // A file of 1000 bytes or less is treated as missing.
        return if (f.exists() && f.length() > 1000) f.readText() else null
    }

    /** Fetch the latest form from the server and replace the cache via a temp file. */
    suspend fun refresh(ctx: Context, timeoutMs: Long = 15000): Boolean = withContext(Dispatchers.IO) {
        val session = SessionManager(ctx)
        if (session.token.isEmpty() || session.baseUrl.isEmpty()) return@withContext false
        val f = file(ctx)
        val etagKey = "etag_${f.name}"
        // The ETag is sent only while the file exists, so a deleted cache forces a full download.
        val etag = if (f.exists()) prefs(ctx).getString(etagKey, null) else null

        withTimeoutOrNull(timeoutMs) {
            try {
                val resp = ApiClient.get().patientFormPack(etag)
                when {
                    // 304 means the cached copy is still current and is left as is.
                    resp.code() == 304 -> true
                    resp.isSuccessful -> {
                        val body = resp.body()?.string().orEmpty()
                        // A short or unmarked body is rejected, and the old file and ETag stay in
                        // place.
                        if (body.length < 1_000 || !body.contains("OFFLINE_FORM")) return@withTimeoutOrNull false
                        // The temp file sits in the same directory, so the rename replaces the
                        // cache file as a whole rather than writing it in place.
                        val tmp = File(f.parentFile, f.name + ".tmp")
                        tmp.writeText(body)
                        tmp.renameTo(f)
                        prefs(ctx).edit().putString(etagKey, resp.headers().get("ETag")).apply()
                        true
                    }
                    else -> false
                }
            } catch (e: Exception) {
                // A timeout also yields false, because withTimeoutOrNull returns null and the
                // elvis turns it into false.
                false
            }
        } ?: false
    }
}
