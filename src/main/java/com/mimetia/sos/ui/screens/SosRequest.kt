/*
 * Posts an SOS with whatever location arrives within five seconds, then reports the outcome in a
 * toast. A successful response also records the created emergency as the user's own through
 * SosAlerts.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.location.Location
import android.widget.Toast
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.SosAlerts
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/** Builds the v2 SOS payload, posts it and toasts the outcome. */
internal suspend fun sendSosRequest(context: Context, fix: Deferred<Location?>, note: String, session: SessionManager) {
    // If the fix fails or takes longer than 5 s, loc is null and the SOS is still sent, just
    // without coordinates.
    val loc = withTimeoutOrNull(5_000) { try { fix.await() } catch (_: Exception) { null } }
    val payload = JsonObject().apply {
        addProperty("note", note)
        // sent_by uses the display name first, then the username, then an empty string.
        addProperty("sent_by", session.user?.displayName ?: session.user?.username ?: "")
        loc?.let {
            addProperty("lat", it.latitude)
            addProperty("lng", it.longitude)
            addProperty("accuracy", it.accuracy)
        }
    }
    try {
        val resp = ApiClient.get().sendSosV2(payload)
        val id = resp.body()
        // Success requires an HTTP 2xx status, a body, and ok set to true. Anything else shows the
        // failure toast with the status code.
        if (resp.isSuccessful && id != null && id.get("ok")?.asBoolean == true) {
            // Mark the created SOS as our own.
            id.get("id")?.let { emergencyId ->
                val emergencyDomain = id.get("domain")?.takeIf { !it.isJsonNull }?.asString ?: ""
                SosAlerts.markOwn(context, emergencyId.asInt, emergencyDomain)
            }
            // A missing nearest counts as 0, which selects the second message, the one without a
            // count.
            val nearest = id.get("nearest")?.takeIf { !it.isJsonNull }?.asInt ?: 0
            val prefix = if (nearest > 0) "يرنّ الآن عند أقرب $nearest طواقم" else "تم إرسال النداء لجميع الطواقم"
            val sosMsg = buildString {
                append("✅ $prefix")
                if (loc != null) append(" مع موقعك (±${loc.accuracy.toInt()} م)") else append(" (بدون موقع)")
                append(" — سيصلك إشعار عند القبول")
            }
            Toast.makeText(context, sosMsg, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "❌ فشل الإرسال (${resp.code()}) — أعد المحاولة", Toast.LENGTH_LONG).show()
        }
    } catch (_: Exception) {
        // Exceptions thrown by the call end up here and show a separate error toast without a
        // status code.
        Toast.makeText(context, "❌ تعذّر الاتصال بالسيرفر — أعد المحاولة", Toast.LENGTH_LONG).show()
    }
}
