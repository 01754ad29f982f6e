/*
 * Sends an SOS call with an optional location and reports the outcome as a long toast. It waits
 * briefly for the location fix, builds the JSON body, posts it, marks a successful call's id as
 * the user's own, and composes the message from the reply's nearest count and whether a location
 * was attached.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.location.Location
import android.widget.Toast
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.SosAlerts
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun sendSosRequest(ctx: Context, fix: Deferred<Location?>, note: String, session: SessionManager) {
    // Waits at most 5000 ms; a timeout or a null fix leaves loc null, so lat, lng and accuracy are
    // left out of the body.
    val loc = withTimeoutOrNull(5000) { fix.await() }

    val body = JsonObject().apply {
        addProperty("note", note)
        // Prefers the display name, then the username, and sends an empty string when there is no
        // user.
        addProperty("sent_by", session.user?.displayName ?: session.user?.username ?: "")
        loc?.let {
            addProperty("lat", it.latitude)
            addProperty("lng", it.longitude)
            addProperty("accuracy", it.accuracy)
        }
    }
    try {
        val r = ApiClient.get().sendSosV2(body)
        val rb = r.body()
        // Success needs both an HTTP success code and "ok" true in the body; a missing "ok" counts
        // as failure.
        if (r.isSuccessful && rb?.get("ok")?.asBoolean == true) {
            // علّم النداء كصادر منّي
            rb["id"]?.let { SosAlerts.markOwn(ctx, it.asInt, rb["domain"]?.takeIf { !it.isJsonNull }?.asString ?: "") }
            // A missing or zero "nearest" selects the all-crews message; for example, 3 gives the
            // nearest-3-crews message.
            val near = rb["nearest"]?.takeIf { !it.isJsonNull }?.asInt ?: 0
            val msg = Tr.t(if (near > 0) "✅ يرنّ الآن عند أقرب $near طواقم" else "✅ تم إرسال النداء لجميع الطواقم") +
                    Tr.t(if (loc != null) " مع موقعك (±${loc.accuracy.toInt()} م)" else " (بدون موقع)") +
                    Tr.t(" — سيصلك إشعار عند القبول")
            Toast.makeText(ctx,
                msg,
                Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(ctx,
                Tr.t("❌ فشل الإرسال (${r.code()}) — أعد المحاولة"),
                Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Network or parsing errors land here and only show a retry toast; nothing is rethrown.
        Toast.makeText(ctx, Tr.t("❌ تعذّر الاتصال بالسيرفر — أعد المحاولة"), Toast.LENGTH_LONG).show()
    }
}
