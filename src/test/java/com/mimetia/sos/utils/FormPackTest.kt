/*
 * Robolectric tests for FormPack's refresh and cached calls against a MockWebServer. Responses are
 * queued in order, each refresh uses up one, and takeRequest reads back the headers that were
 * sent. A session pointing at the server is set up before each test. The last test shows that
 * after logout no request reaches the server.
 */
package com.mimetia.sos.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.signIn
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline patient form is cached from the server and revalidated with its ETag. */
@RunWith(RobolectricTestRunner::class)
class FormPackTest {
    private val server = MockWebServer()
    private lateinit var ctx: Context
    /**
     * Has both the OFFLINE_FORM marker and more than 1,200 characters. The second test removes one
     * of these traits at a time to show that each one is needed.
     */
    private val form = "<html><!-- OFFLINE_FORM -->" + "x".repeat(1200) + "</html>"

    @Before fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        signIn(ctx, server)
    }

    @After fun tearDown() { server.shutdown() }

    @Test fun formIsCachedAndRevalidatedWithItsEtag() = runBlocking {
        server.enqueue(MockResponse().setHeader("ETag", "\"v1\"").setBody(form))
        server.enqueue(MockResponse().setResponseCode(304))

        assertTrue(FormPack.refresh(ctx))
        // The first fetch has no stored ETag, so it sends no If-None-Match. The second sends back
        // the quoted v1, and the 304 still counts as a successful refresh.
        assertNull(server.takeRequest().getHeader("If-None-Match"))
        assertTrue(FormPack.refresh(ctx))
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"))
        assertEquals(form, FormPack.cached(ctx))
    }

    @Test fun shortOrUnmarkedBodyKeepsTheOldCopy() = runBlocking {
        server.enqueue(MockResponse().setBody(form))
        server.enqueue(MockResponse().setBody("<html>OFFLINE_FORM</html>"))
        server.enqueue(MockResponse().setBody("<html>" + "y".repeat(1200) + "</html>"))

        assertTrue(FormPack.refresh(ctx))
        assertFalse(FormPack.refresh(ctx))
        assertFalse(FormPack.refresh(ctx))
        assertEquals(form, FormPack.cached(ctx))
    }

    @Test fun noSessionMeansNoRequest() = runBlocking {
        SessionManager(ctx).logout()
        assertFalse(FormPack.refresh(ctx))
        assertEquals(0, server.requestCount)
    }
}
