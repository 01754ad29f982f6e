package com.mimetia.sos.jobs

import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mimetia.sos.R
import com.mimetia.sos.data.models.User
import com.mimetia.sos.idle
import com.mimetia.sos.texts
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.utils.SupplyHelper
import com.mimetia.sos.utils.SessionManager
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/**
 * What the MainActivity job tests share: a MockWebServer playing the centre under /center/4/ that
 * records every request as a [Hit], MainActivity started on a saved session, and the waits and
 * looks at its screen. [waitMs] is how long [waitFor] waits before failing.
 */
abstract class MockCentre(private val waitMs: Long = 8000) {

    class Hit(val method: String, val path: String, val url: HttpUrl, val body: String) {
        fun json(): JsonObject = JsonParser.parseString(body).asJsonObject
        /** "METHOD path", without the query. */
        override fun toString() = "$method ${path.substringBefore('?')}"
    }

    protected val server = MockWebServer()
    protected val hits = CopyOnWriteArrayList<Hit>()
    /** A test's own answers, as (status, JSON), where status 0 drops the connection; null falls back to [base]. */
    @Volatile protected var answer: (Hit) -> Pair<Int, String>? = { null }
    protected lateinit var main: MainActivity

    @After fun stopServer() = server.shutdown()

    /** What MainActivity's start asks for; anything else is a plain ok. */
    protected open fun base(h: Hit): String = when {
        h.path.startsWith("api/mobile/profile") -> """{"ok":true,"complete":true}"""
        h.path.startsWith("api/mobile/lockdown-status") -> """{"locked":false}"""
        h.path.startsWith("api/messages") -> "[]"
        h.path.startsWith("api/mobile/memos/unread") -> """{"count":0}"""
        else -> """{"ok":true}"""
    }

    /** Serves the centre and starts MainActivity with a saved session of [user]. */
    protected fun startMain(user: User, expired: Boolean = false) {
        // A fresh process: forget the supplies list another test's centre left in memory.
        SupplyHelper::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val h = Hit(request.method!!, request.path!!.removePrefix("/center/4/"), request.requestUrl!!, request.body.readUtf8())
                hits += h
                val (code, body) = answer(h) ?: (200 to base(h))
                if (code == 0) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                return MockResponse().setResponseCode(code).setBody(body).setHeader("Content-Type", "application/json")
            }
        }
        server.start()
        SessionManager(ApplicationProvider.getApplicationContext()).apply {
            token = "tok"; baseUrl = server.url("/center/4/").toString(); subExpired = expired
            this.user = user
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(300)
    }

    protected fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + waitMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts(screen())}")
            idle(50)
        }
    }

    /** The last request to [path]: a path given with a query must match whole, one without matches any query. */
    protected fun hit(method: String, path: String) =
        hits.lastOrNull { it.method == method && (it.path == path || it.path.substringBefore("?") == path) }
    protected fun awaitHit(method: String, path: String): Hit { waitFor("$method $path") { hit(method, path) != null }; return hit(method, path)!! }

    protected fun screen(): View = main.findViewById(R.id.fragmentContainer)
    protected fun fragment() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /** Taps the drawer entry tagged [tag]. */
    protected fun open(tag: Any) {
        main.findViewById<ViewGroup>(R.id.navDrawer).findViewWithTag<View>(tag).performClick()
        idle()
    }

    protected fun shows(text: String, v: View = screen()) = texts(v).any { text in it }
    protected fun back() { main.onBackPressedDispatcher.onBackPressed(); idle(200) }
    protected fun toast() = ShadowToast.getTextOfLatestToast()
}
