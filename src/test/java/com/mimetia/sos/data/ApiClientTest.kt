/*
 * Checks ApiClient's error text and its profile-incomplete hook against a MockWebServer in queue
 * mode. setUp signs in through signIn, which also initialises ApiClient with the token and device
 * id. Each test then enqueues replies that are served in order, one per call.
 */
package com.mimetia.sos.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.signIn
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * Used in queue mode: each enqueued reply answers the next request.
     */
    private val server = MockWebServer()
    private lateinit var ctx: Context

    @Before fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        signIn(ctx, server)
    }

    /**
     * The hook is cleared because it is kept on ApiClient and would otherwise stay set for later
     * tests.
     */
    @After fun tearDown() { ApiClient.onProfileIncomplete = null; server.shutdown() }

    /**
     * Enqueues a 400 with the given body and returns the text errorMessage makes from the failed
     * getSettings response.
     */
    private fun failWith(body: String) = runBlocking {
        server.enqueue(MockResponse().setResponseCode(400).setBody(body))
        ApiClient.errorMessage(ApiClient.get().getSettings())
    }

    @Test fun errorMessagePrefersMessageThenMsgThenDefault() {
        // With both fields present "message" wins; with only "msg" that is used; a body that is
        // not JSON gets the default text.
        assertEquals("الاسم موجود", failWith("""{"ok":false,"message":"الاسم موجود","msg":"x"}"""))
        assertEquals("كلمة المرور قصيرة", failWith("""{"ok":false,"msg":"كلمة المرور قصيرة"}"""))
        assertEquals("تعذّر الحفظ", failWith("Bad Request"))
    }

    /**
     * A 403 calls the hook only when its error is "profile_incomplete". Even then the response
     * still reaches the caller with code 403 and its message.
     */
    @Test fun profileIncomplete403LocksAndStillReachesTheCaller() = runBlocking {
        var locked = false
        ApiClient.onProfileIncomplete = { locked = true }

        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"ok":false,"error":"no_permission"}"""))
        ApiClient.get().getSettings()
        assertFalse(locked)

        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"ok":false,"error":"profile_incomplete","message":"أكمل بطاقتك"}"""))
        val r = ApiClient.get().getSettings()
        assertTrue(locked)
        assertEquals(403, r.code())
        assertEquals("أكمل بطاقتك", ApiClient.errorMessage(r))

        // Discards the first recorded request, the no_permission one, so the next one read is the
        // profile_incomplete call.
        server.takeRequest()
        val req = server.takeRequest()
        assertEquals("tok", req.getHeader("X-Auth-Token"))
        assertEquals(com.mimetia.sos.utils.SessionManager(ctx).deviceId, req.getHeader("X-Device-ID"))
    }
}
