package com.mimetia.sos

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.models.User
import com.mimetia.sos.utils.SessionManager
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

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

/** The host reports the device's network as [online] (Robolectric's default one is not validated). */
fun hostNetwork(online: Boolean) {
    val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)
    val n = cm.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(n, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(n, caps) }
}

/** [v] and every view below it. */
fun allViews(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

/** Runs the main looper for about [ms] milliseconds, letting background replies land. */
fun idle(ms: Long = 100) =
    repeat((ms / 50).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

/** The texts shown under [v], with its lists laid out first so their rows exist. */
fun texts(v: View): List<String> {
    allViews(v).filterIsInstance<RecyclerView>().forEach {
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 5000)
    }
    return allViews(v).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
}
