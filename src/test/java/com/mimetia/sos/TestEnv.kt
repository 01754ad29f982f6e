package com.mimetia.sos

import android.content.Context
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.models.User
import com.mimetia.sos.utils.SessionManager
import okhttp3.mockwebserver.MockWebServer

/** Signs in against [server] the way the app does: the session holds the centre URL and token. */
fun signIn(ctx: Context, server: MockWebServer): SessionManager {
    val s = SessionManager(ctx)
    s.baseUrl = server.url("/center/4/").toString()
    s.token = "tok"
    s.user = User(id = 1, username = "crew")
    ApiClient.init(s.baseUrl, s.token, s.deviceId)
    return s
}

/** The app keeps one database per process; each test starts from an empty one. */
fun freshDb(ctx: Context): AppDatabase {
    val f = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (f.get(null) as AppDatabase?)?.close()
    f.set(null, null)
    ctx.deleteDatabase("mimetia_local.db")
    return AppDatabase.get(ctx)
}
