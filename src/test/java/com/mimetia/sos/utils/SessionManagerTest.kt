/*
 * Checks that values written through one SessionManager are read back by a fresh instance, so they
 * persist outside the object. Also checks which fields each kind of logout clears.
 */
package com.mimetia.sos.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.data.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun storedSessionIsReadBackAndNeedsTokenAndUser() {
        // A base URL and a token alone are not enough: isLoggedIn stays false until a user is
        // stored as well.
        SessionManager(ctx).apply { baseUrl = "https://h/center/4/"; token = "tok" }
        assertFalse(SessionManager(ctx).isLoggedIn)

        SessionManager(ctx).user = User(id = 7, username = "crew", role = "admin")
        val s = SessionManager(ctx)
        assertTrue(s.isLoggedIn)
        assertEquals("https://h/center/4/", s.baseUrl)
        assertTrue(s.user!!.isAdmin)
    }

    @Test fun logoutKeepsCentreAndDeviceWhileFullLogoutClearsAll() {
        val s = SessionManager(ctx).apply { baseUrl = "https://h/center/4/"; token = "tok"; user = User(id = 7) }
        val device = s.deviceId

        s.logout()
        assertFalse(s.isLoggedIn)
        assertEquals("https://h/center/4/", s.baseUrl)
        assertEquals(device, SessionManager(ctx).deviceId)

        // fullLogout empties the centre URL and yields a different device id, while plain logout
        // kept both.
        s.fullLogout()
        assertEquals("", s.baseUrl)
        assertNotEquals(device, s.deviceId)
    }
}
