/*
 * Runs the app's launch path under Robolectric on SDK 35 and checks where it lands. Without a
 * saved session, SplashActivity is expected to start LoginActivity. With a session saved into
 * SessionManager and pointed at a MockWebServer, MainActivity is built directly and the test
 * checks three things: the fragment it shows first, the texts in its drawer, and the auth header
 * on the profile request. The server answers every startup call by matching a substring of the
 * path, so each call gets JSON it can read.
 */
package com.mimetia.sos

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.data.models.User
import com.mimetia.sos.ui.screens.AlertSetupFragment
import com.mimetia.sos.ui.screens.LoginActivity
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.SplashActivity
import com.mimetia.sos.utils.SessionManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppStartTest {

    /**
     * A new server for each test, because JUnit makes a new instance per test method; tearDown
     * shuts it down after each one.
     */
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    @Test fun splashWithoutSessionOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the paused main looper by 600 ms so that work SplashActivity posts with a delay
        // up to that long gets to run; without it no activity would have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS)
        // nextStartedActivity takes the intent off the queue. If nothing was started, the
        // safe-call chain yields null and the test fails as a mismatch instead of throwing.
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
    }

    @Test fun mainWithSavedSessionShowsDrawerAndFirstScreen() {
        // Matches by substring in the order of the when, so the first pattern found anywhere in
        // the path wins; any other path gets {"ok":true}.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path ?: ""
                val body = when {
                    "api/mobile/profile" in path -> """{"ok":true,"complete":true}"""
                    "lockdown-status" in path -> """{"locked":false}"""
                    "device/status" in path -> """{"ok":true,"blocked":false}"""
                    "api/messages" in path -> "[]"
                    "memos/unread" in path -> """{"count":0}"""
                    else -> """{"ok":true}"""
                }
                // The JSON content type goes on every reply, whichever branch produced the body.
                return MockResponse().setBody(body).setHeader("Content-Type", "application/json")
            }
        }
        // The server must be running before server.url is read for the session's base URL.
        server.start()
        // Saved the way LoginActivity saves a session after a successful login.
        SessionManager(ApplicationProvider.getApplicationContext()).apply {
            token = "tok"
            // The base URL ends in "/center/4/", so relative API paths resolve under it; the final
            // check expects exactly "/center/4/api/mobile/profile".
            baseUrl = server.url("/center/4/").toString()
            user = User(id = 1, username = "ahmad", fullName = "أحمد سالم", role = "admin")
        }
        // setup() drives the activity through create, start and resume; idle() then runs whatever
        // the main looper has queued, including results posted back from network calls.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // First screen of a device whose emergency readiness is not set up yet.
        val first = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // The first fragment is read from the container after the looper has idled, so any
        // fragment switch made on startup has already happened.
        assertTrue(first is AlertSetupFragment)
        val drawer = main.findViewById<ViewGroup>(R.id.navDrawer)
        // containsAll ignores order and any extra texts; the user's full name is expected among
        // the drawer labels.
        assertTrue(texts(drawer).containsAll(listOf("أحمد سالم", "المرضى", "الموظفون", "المحاسبة")))
        // The saved session reaches the server: the profile-card check is sent with its token.
        val req = generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }
            .first { it.path == "/center/4/api/mobile/profile" }
        // Each takeRequest waits up to 5 s and returns null on timeout, which ends the sequence.
        // If the profile request never arrives, first() throws instead of returning. Requests to
        // other paths are read and skipped.
        assertEquals("tok", req.getHeader("X-Auth-Token"))
    }

    /**
     * Collects text depth-first from every TextView, including subclasses such as Button, whether
     * visible or not. Views that are neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
