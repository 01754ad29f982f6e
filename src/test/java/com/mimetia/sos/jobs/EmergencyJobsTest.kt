/*
 * Covers the SOS and crew features end to end under Robolectric. It sends alerts, receives them
 * through PushMessagingService, sets up alerting, toggles duty, and handles calls and
 * notifications. A MockWebServer, started and signed into in setUp, answers from `replies` by path
 * ending and otherwise replies as a quiet centre. Every request goes into `requests`, which tests
 * search for the first match. Pushes are delivered by calling the service's handlers directly. The
 * notifications and service starts they cause are read back through Robolectric shadows and turned
 * into activities to tap through. SosAlerts.appVisible is reset before and after each test,
 * because it is shared state that would otherwise leak between tests.
 */
package com.mimetia.sos.jobs

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage
import com.mimetia.sos.R
import com.mimetia.sos.services.PushMessagingService
import com.mimetia.sos.signIn
import com.mimetia.sos.ui.screens.AlertSetupFragment
import com.mimetia.sos.ui.screens.CallActivity
import com.mimetia.sos.ui.screens.DashboardFragment
import com.mimetia.sos.ui.screens.FixLocationHandler
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.SosAlertActivity
import com.mimetia.sos.ui.screens.SplashActivity
import com.mimetia.sos.ui.screens.WebPageFragment
import com.mimetia.sos.ui.screens.sendSosRequest
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.SosAlerts
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** J4–J9, J40: SOS send and receive, emergency readiness, duty, crew calls, radio, app notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EmergencyJobsTest {

    private val server = MockWebServer()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A concurrent queue, because the dispatcher adds to it on the server's thread while tests
     * read and clear it on the main thread.
     */
    private val requests = java.util.concurrent.ConcurrentLinkedQueue<RecordedRequest>()
    /** Replies by path ending; the rest answer as a quiet centre. */
    private val replies = mutableMapOf(
        "api/mobile/sos" to """{"ok":true,"id":41,"domain":"center/4","nearest":2}""",
        "/accept" to """{"ok":true}""")

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path!!.substringBefore('?')
                // The query is dropped before matching. Paths that no entry or default covers get
                // a reply that looks successful and complete.
                val body = replies.entries.firstOrNull { path.endsWith(it.key) }?.value ?: when {
                    path.endsWith("api/messages") -> "[]"
                    path.endsWith("lockdown-status") -> """{"locked":false}"""
                    path.endsWith("api/mobile/dashboard") -> """{"name":"أحمد"}"""
                    else -> """{"ok":true,"count":0,"blocked":false,"complete":true}"""
                }
                // A reply of the form "HTTP <code>" produces an empty response with that status,
                // so "HTTP 500" becomes code 500.
                return if (body.startsWith("HTTP ")) MockResponse().setResponseCode(body.substring(5).toInt())
                else MockResponse().setBody(body).setHeader("Content-Type", "application/json")
            }
        }
        server.start()
        signIn(app, server)
        SosAlerts.appVisible = false
    }

    /**
     * Shuts down the server and resets the same shared flag again, so a test that set it cannot
     * affect the next one.
     */
    @After fun tearDown() { server.shutdown(); SosAlerts.appVisible = false }

    // ── helpers ──
    private fun pumpUntil(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); Thread.sleep(20)
        }
    }
    /**
     * Returns the first matching request, not the last, so tests clear `requests` when they need
     * to see a later call to the same path.
     */
    private fun sent(path: String): RecordedRequest? = requests.firstOrNull { it.path!!.substringBefore('?').endsWith(path) }
    private fun waitSent(path: String): RecordedRequest { pumpUntil { sent(path) != null }; return sent(path) ?: error("no $path") }
    /**
     * Depth-first search by substring. Only the matched TextView's own visibility is checked, not
     * that of its parents.
     */
    private fun find(v: View, t: String): View? {
        if (v.visibility == View.VISIBLE && v is TextView && v.text.contains(t)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), t)?.let { return it }
        return null
    }
    /**
     * Climbs to the nearest clicker. Unlike `pump`, nothing here advances the looper afterwards.
     */
    private fun tap(root: View, t: String) {
        var v: View? = find(root, t) ?: error("no '$t' shown")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }
    private fun <T : View> first(v: View, c: Class<T>): T? {
        if (c.isInstance(v)) return c.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) first(v.getChildAt(i), c)?.let { return it }
        return null
    }
    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)
    /**
     * Grants location, notification and microphone permissions and allows overlays, so that setup
     * rows read as done.
     */
    private fun grantEssentials() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
    }
    /**
     * Calls onMessageReceived on a service created by Robolectric, with no Firebase delivery
     * involved.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.setupService(PushMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("c@fcm").setData(data).build())
    /**
     * Builds a standard alert. Keys in `extra` override the defaults because the right side of `+`
     * wins.
     */
    private fun alert(id: Int, extra: Map<String, String> = emptyMap()) = mapOf("type" to "sos", "alert_id" to "$id",
        "domain" to "center/4", "phase" to "nearest", "sender_name" to "سامي", "lat" to "31.9", "lng" to "35.2") + extra
    /**
     * Each read removes the starts from the shadow's queue, so `rings` only returns starts made
     * since the previous call.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.toList()
    /** The alarm notifications SosRingService was started with since the last look. */
    @Suppress("DEPRECATION")
    private fun rings() = started().filter { it.component!!.className.endsWith("SosRingService") }
        .map { it.getParcelableExtra<Notification>("notif")!! }
    private fun ringing(): Notification? = rings().lastOrNull()
    /**
     * Opens the alert screen with the exact intent the notification would launch.
     */
    private fun openAlert(n: Notification) =
        Robolectric.buildActivity(SosAlertActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
    private fun active() = app.getSystemService(NotificationManager::class.java).activeNotifications
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { pumpUntil(800) { false } }
    private fun screen(m: MainActivity) = m.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    // ── J4 ──
    @Test fun j4_sosFromDashboardWithoutLocation() {
        // Setup is marked done so that MainActivity opens on the dashboard rather than on the
        // alert setup screen.
        grantEssentials(); SosAlerts.setSetupDone(app)
        val m = main().get()
        assertTrue(screen(m) is DashboardFragment)
        // Location is denied only after the dashboard is up, so the SOS dialog shows its
        // no-location warning.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        tap(m.window.decorView, "نداء طوارئ SOS")
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(find(dlg.window!!.decorView, "الموقع غير مسموح — سيُرسل النداء بدون موقع"))
        first(dlg.window!!.decorView, EditText::class.java)!!.setText("حادث سير")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val body = JSONObject(waitSent("api/mobile/sos").body.readUtf8())
        assertEquals("حادث سير", body.getString("note")); assertEquals("crew", body.getString("sent_by")); assertFalse(body.has("lat"))
        pumpUntil { ShadowToast.getTextOfLatestToast()?.startsWith("✅") == true }
        // The count 2 comes from "nearest":2 in the default SOS reply.
        assertEquals("✅ يرنّ الآن عند أقرب 2 طواقم (بدون موقع) — سيصلك إشعار عند القبول", ShadowToast.getTextOfLatestToast())
        // The sent alert is remembered as the user's own. j5_pushRules shows that own alerts offer
        // no accept button.
        assertTrue(SosAlerts.isOwn(app, "41", "center/4"))
    }

    @Test fun j4_sendWithFixAndFailedSend() {
        // An accuracy of 12.4 m appears in the toast as "±12".
        val fix = Location("gps").apply { latitude = 31.9; longitude = 35.2; accuracy = 12.4f }
        // With "nearest":0, the toast reports a send to all crews instead of a count of nearest
        // crews.
        replies["api/mobile/sos"] = """{"ok":true,"id":7,"domain":"center/4","nearest":0}"""
        val job = MainScope().launch { sendSosRequest(app, CompletableDeferred(fix), "", SessionManager(app)) }
        pumpUntil { job.isCompleted }
        val body = JSONObject(sent("api/mobile/sos")!!.body.readUtf8())
        assertEquals(31.9, body.getDouble("lat"), 1e-9); assertEquals(35.2, body.getDouble("lng"), 1e-9)
        assertEquals("✅ تم إرسال النداء لجميع الطواقم مع موقعك (±12 م) — سيصلك إشعار عند القبول", ShadowToast.getTextOfLatestToast())

        // A 500 reply produces the failure toast with the status code in it. A null fix also means
        // no coordinates are sent.
        replies["api/mobile/sos"] = "HTTP 500"
        val failed = MainScope().launch { sendSosRequest(app, CompletableDeferred(null), "", SessionManager(app)) }
        pumpUntil { failed.isCompleted }
        assertEquals("❌ فشل الإرسال (500) — أعد المحاولة", ShadowToast.getTextOfLatestToast())
    }

    @Test fun j4_cachedFixOnlyWhenRecentAndPrecise() {
        val fresh = Location("fused")
        // A proxy client in which every method returns a finished task holding `fresh`. The test
        // checks which location object comes back by identity.
        val fused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, _, _ ->
            Tasks.forResult(fresh) } as FusedLocationProviderClient
        fun resolve(cached: Location, client: FusedLocationProviderClient = fused): Location? {
            var got: Location? = null
            val job = MainScope().launch {
                // The handler is given the cached location and resumes the coroutine with the fix
                // it chose.
                got = suspendCancellableCoroutine { FixLocationHandler(it, client, Priority.PRIORITY_HIGH_ACCURACY)(cached) }
            }
            pumpUntil { job.isCompleted }
            return got
        }
        val now = System.currentTimeMillis()
        // A fix 30 s old with 50 m accuracy is kept. A current fix at 120 m, or a 90 s old fix at
        // 10 m, is replaced by a fresh one.
        val recent = Location("gps").apply { time = now - 30_000; accuracy = 50f }
        assertSame(recent, resolve(recent))
        assertSame(fresh, resolve(Location("gps").apply { time = now; accuracy = 120f }))
        assertSame(fresh, resolve(Location("gps").apply { time = now - 90_000; accuracy = 10f }))
        // No fresh fix to be had (no location service here): the cached one is still sent.
        val stale = Location("gps").apply { time = now - 90_000; accuracy = 10f }
        assertSame(stale, resolve(stale, LocationServices.getFusedLocationProviderClient(app)))
    }

    // ── J5 ──
    @Test fun j5_alertPushRingsAndAcceptCallsSender() {
        // distance_km "0.42" is shown as 420 m. Opening the alert sends an acknowledgement at
        // once.
        push(alert(41, mapOf("distance_km" to "0.42")))
        val a = openAlert(ringing()!!)
        assertEquals("/center/4/api/mobile/sos/41/ack", waitSent("/ack").path)
        assertNotNull(find(a.window.decorView, "📍 أنت من الأقرب — على بعد 420 م"))
        tap(a.window.decorView, "أنا متجه")
        assertEquals("/center/4/api/mobile/sos/41/accept", waitSent("/accept").path)
        pumpUntil { find(a.window.decorView, "قبلتَ النداء") != null }
        assertEquals("✓ تم القبول — جارٍ الاتصال بالمُرسل…", ShadowToast.getTextOfLatestToast())
        val call = shadowOf(a).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        // Accepting starts a call to the sender for this alert.
        assertEquals("/call/new?alert=41&peer=sender", call.getStringExtra(CallActivity.EXTRA_PATH))
    }

    @Test fun j5_takenMuteAndResponded() {
        // The accept is refused as already taken by someone else. The screen must show who took it
        // and drop the accept button.
        replies["/accept"] = """{"ok":false,"taken":true,"by":"خالد"}"""
        push(alert(42))
        val a = openAlert(ringing()!!)
        tap(a.window.decorView, "إيقاف الصوت فقط")
        assertEquals("تم إيقاف الصوت", ShadowToast.getTextOfLatestToast())
        tap(a.window.decorView, "أنا متجه")
        pumpUntil { find(a.window.decorView, "قبله خالد") != null }
        assertNull(find(a.window.decorView, "أنا متجه"))
        tap(a.window.decorView, "✓  إغلاق")
        // Closing the screen sends no dismiss, unlike the "responded" action used further down.
        assertTrue(a.isFinishing); assertNull(sent("/dismiss"))

        push(alert(43)); val b = openAlert(ringing()!!)
        // A sos_taken push updates an alert screen that is already open.
        push(mapOf("type" to "sos_taken", "alert_id" to "43", "domain" to "center/4", "by" to "منى")); pumpUntil(300) { false }
        assertNotNull(find(b.window.decorView, "قبله منى"))
        push(alert(44)); val c = openAlert(ringing()!!)
        tap(c.window.decorView, "تم الاستجابة")
        assertEquals("/center/4/api/mobile/sos/44/dismiss", waitSent("/dismiss").path)
        pumpUntil { c.isFinishing }
        assertEquals("✓ تم تسجيل الاستجابة", ShadowToast.getTextOfLatestToast())
    }

    @Test fun j5_pushRules() {
        // A repeat of the same alert and phase does not ring again, but a new phase does, giving 2
        // rings from 3 pushes.
        push(alert(45)); push(alert(45)); push(alert(45, mapOf("phase" to "all")))
        assertEquals(2, rings().size)                                          // one ring per alert and phase
        SosAlerts.markOwn(app, 46, "center/4"); push(alert(46))
        assertNull(find(openAlert(ringing()!!).window.decorView, "أنا متجه"))   // own alert: no accept
        push(alert(47, mapOf("domain" to "center/9"))); val other = openAlert(ringing()!!)
        pumpUntil(300) { false }
        assertNull(find(other.window.decorView, "أنا متجه")); assertNull(sent("/47/ack"))  // another centre's alert
        // Switching the session to centre 41 tests that an alert from centre 4 is not treated as
        // this centre's, even though "center/4" is a prefix of "center/41".
        SessionManager(app).baseUrl = server.url("/center/41/").toString()
        push(alert(48)); val fromFour = openAlert(ringing()!!)                 // centre 4's alert, signed in to 41
        pumpUntil(300) { false }
        assertNull(find(fromFour.window.decorView, "أنا متجه")); assertNull(sent("/48/ack"))
    }

    // ── J6 ──
    @Test fun j6_setupRowsTestAlertAndDone() {
        // Setup has not been marked done, so the app opens on the alert setup screen.
        val ctl = main(); val m = ctl.get()
        assertTrue(screen(m) is AlertSetupFragment)
        val root = m.window.decorView
        // Without notification permission, the test alert is refused.
        tap(root, "تجربة تنبيه كامل")
        assertEquals("فعّل الإشعارات أولًا", ShadowToast.getTextOfLatestToast())
        assertNotNull(find(root, "متابعة لاحقًا"))

        // Pausing and resuming makes the screen re-read the permissions, so the rows now show as
        // granted.
        grantEssentials(); ctl.pause().resume()
        assertNotNull(find(root, "✓ دقيق")); assertNotNull(find(root, "✓ مفعّلة"))
        tap(root, "جرس"); assertEquals("bell", SosAlerts.tone(app).key)
        // This first ringing() clears the earlier starts, so the next call returns only what
        // started during the 3 s idle.
        tap(root, "تجربة تنبيه كامل"); ringing()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        val test = ringing()!!
        assertEquals("🔔 تنبيه تجريبي", test.extras.getString(Notification.EXTRA_TITLE))
        // The test alert's intent carries test=1 in its data bundle.
        assertEquals("1", shadowOf(test.contentIntent).savedIntent.getBundleExtra("data")!!.getString("test"))
        tap(m.window.decorView, "✓  تم — جاهز للطوارئ")
        assertTrue(SosAlerts.setupDone(app))
        pumpUntil(500) { false }
        assertTrue(screen(m) is DashboardFragment)
    }

    // ── J7 ──
    @Test fun j7_dutyOnAndOff() {
        // Location is deliberately left ungranted, so that starting duty first asks for it.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val m = main().get(); val root = m.window.decorView
        tap(root, "بدء المناوبة")
        assertEquals("اسمح بالموقع أولًا", ShadowToast.getTextOfLatestToast())
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(m).lastRequestedPermission.requestedPermissions)

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        tap(root, "بدء المناوبة")
        assertEquals("✓ أنت الآن في وضع المناوبة", ShadowToast.getTextOfLatestToast())
        assertTrue(started().any { it.component!!.className.endsWith("DutyService") })
        assertEquals("""{"on":true}""", waitSent("api/mobile/duty").body.readUtf8())
        // Clearing `requests` is needed because `sent` returns the first match, and the "on"
        // request would hide the "off" one.
        requests.clear(); pumpUntil(500) { false }
        tap(root, "إنهاء المناوبة")
        assertEquals("تم إنهاء المناوبة", ShadowToast.getTextOfLatestToast())
        assertEquals("""{"on":false}""", waitSent("api/mobile/duty").body.readUtf8())
        pumpUntil(500) { false }; assertNotNull(find(root, "غير مناوب"))
    }

    // ── J8 ──
    @Test fun j8_incomingCallRejectAndAnswer() {
        push(mapOf("type" to "call", "call_id" to "7", "caller_name" to "سامي", "caller_job" to "مسعف"))
        // The call push posts a notification with this fixed id for call 7.
        val n = active().single { it.id == 800007 }.notification
        assertEquals("📞 مكالمة واردة — سامي", n.extras.getString(Notification.EXTRA_TITLE))
        val answer = shadowOf(n.actions.single { it.title.contains("رد") }.actionIntent).savedIntent
        assertEquals("/call/7?answer=1", answer.getStringExtra(CallActivity.EXTRA_PATH))
        assertTrue(answer.getBooleanExtra(CallActivity.EXTRA_ANSWER, false))

        // The reject action is a broadcast. Firing it sends the reject for call 7 and removes the
        // notification.
        app.sendBroadcast(shadowOf(n.actions.single { it.title.contains("رفض") }.actionIntent).savedIntent)
        assertEquals("/center/4/call-api/7/reject", waitSent("/reject").path)
        assertTrue(active().none { it.id == 800007 })
    }

    // ── J9 ──
    @Test fun j9_radioFromDrawer() {
        val m = main().get()
        tap(m.findViewById(R.id.navDrawer), "المخشير")
        // Skips other started activities and takes the first CallActivity launch.
        val i = generateSequence { shadowOf(m).nextStartedActivity }.first { it.component!!.className == CallActivity::class.java.name }
        assertEquals("/call/radio", i.getStringExtra(CallActivity.EXTRA_PATH))
    }

    // ── J40 ──
    @Test fun j40_notificationTapOpensPage() {
        push(mapOf("type" to "new_patient", "title" to "مريض جديد", "body" to "حالة رقم 5", "url" to "/invoice/5", "key" to "np-5"))
        // The notification id is the hashCode of the push's "key", so a repeated key replaces the
        // earlier notification instead of adding one.
        val n = active().single { it.id == "np-5".hashCode() }.notification
        assertEquals("pv_cases", n.channelId)
        val tapIntent = shadowOf(n.contentIntent).savedIntent
        val m = Robolectric.buildActivity(MainActivity::class.java, tapIntent).setup().get()
        // Gives the activity time to process the tap intent and show the page fragment.
        pumpUntil(800) { false }
        val page = screen(m) as WebPageFragment
        assertEquals("🚑 الحالة", m.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(server.url("/center/4/m/open?next=%2Finvoice%2F5").toString(),
            shadowOf(first(page.requireView(), WebView::class.java)).lastLoadedUrl)
    }

    @Test fun j40_pushRulesAndToken() {
        // A "pay" push goes to the money channel, and tapping it opens SplashActivity.
        push(mapOf("type" to "pay", "title" to "دفعة", "body" to "50 ₪"))
        push(mapOf("type" to "memo", "body" to "بلا عنوان"))                // no title: nothing shown
        val pay = active().single()
        assertEquals("pv_money", pay.notification.channelId)
        assertEquals(SplashActivity::class.java.name, shadowOf(pay.notification.contentIntent).savedIntent.component!!.className)

        // A new token is posted to the server as {"token": …}.
        Robolectric.setupService(PushMessagingService::class.java).onNewToken("fcm-1")
        pumpUntil { sent("api/mobile/fcm-token") != null }
        assertEquals("""{"token":"fcm-1"}""", sent("api/mobile/fcm-token")!!.body.readUtf8())
    }
}
