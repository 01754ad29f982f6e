/*
 * Fetches the dashboard badge counts, sending the last-seen radio and call counters from prefs,
 * and returns the parsed reply only when it is a 200 with "ok" true, otherwise null.
 */
package com.mimetia.sos.ui.screens

import com.mimetia.sos.utils.SessionManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal fun fetchBadges(fragment: DashboardFragment, base: String, session: SessionManager): JSONObject? {
    return try {
        val sp = fragment.prefs()
        // Both counters default to 0 when they have never been stored.
        val u = URL("$base/api/dashboard/badges?radio_after=${sp.getInt("dx_radio_seen", 0)}&calls_after=${sp.getInt("dx_calls_seen", 0)}")
        val c = (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = false
            setRequestProperty("X-Auth-Token", session.token)
            if (session.deviceId.isNotEmpty()) setRequestProperty("X-Device-ID", session.deviceId)
        }
        val body = try {
            if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null
        } finally { c.disconnect() }
        // A non-200 response, a reply with "ok" false, or any exception all yield null.
        body?.let { JSONObject(it).takeIf { j -> j.optBoolean("ok") } }
    } catch (e: Exception) { null }
}
