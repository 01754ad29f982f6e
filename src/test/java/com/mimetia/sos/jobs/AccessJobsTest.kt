/*
 * Walks the sign-in, launch, sign-out, lockdown, expired-subscription and system-message flows
 * through real activities under Robolectric. A MockWebServer records every request in seen and
 * answers from replies, which tests change with reply before acting. pump runs the looper until a
 * condition holds or fails on timeout. nextStarted waits for and takes the next started intent,
 * and click and texts find views by their shown text. session writes the saved-session fields the
 * screens read, with the base URL pointing at the server's centre path.
 */
package com.mimetia.sos.jobs

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.R
import com.mimetia.sos.allViews
import com.mimetia.sos.data.models.User
import com.mimetia.sos.ui.screens.LockdownActivity
import com.mimetia.sos.ui.screens.LoginActivity
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.NewPatientFragment
import com.mimetia.sos.ui.screens.SplashActivity
import com.mimetia.sos.ui.screens.SubscriptionExpiredActivity
import com.mimetia.sos.utils.SessionManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J1 sign in, J2 resume at launch, J3 sign out, J37 lockdown, J38 subscription expired, J39 system messages. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AccessJobsTest {

    /**
     * Application context: the SessionManager built from it here writes the preferences the
     * activities read.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /** Path ending → (status, body); the longest matching ending answers. */
    private val replies = ConcurrentHashMap(mapOf(
        "api/mobile/profile" to (200 to """{"ok":true,"complete":true}"""),
        "lockdown-status" to (200 to """{"ok":true,"locked":false}"""),
        "device/status" to (200 to """{"ok":true,"blocked":false}"""),
        "api/messages" to (200 to "[]"),
        "memos/unread" to (200 to """{"ok":true,"count":0}""")))
    /**
     * Copy-on-write because the dispatcher appends from the server's threads while tests read it.
     */
    private val seen = CopyOnWriteArrayList<RecordedRequest>()

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                // The query is dropped before matching, so the reply depends only on the path.
                val path = request.path!!.substringBefore('?')
                // "/center/101/api/mobile/device/status" matches only "device/status".
                // "/center/101/api/messages/9/dismiss" ends with none of the keys and gets the
                // default {"ok":true}, and "profiles" does not end with "profile".
                val (code, body) = replies.keys.filter { path.endsWith(it) }.maxByOrNull { it.length }
                    ?.let { replies[it] } ?: (200 to """{"ok":true}""")
                return MockResponse().setResponseCode(code).setBody(body).setHeader("Content-Type", "application/json")
            }
        }
        // Started here so session() and the lookup reply can read server.url before any screen
        // runs.
        server.start()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Replaces the reply for that ending; requests after this call get the new one.
     */
    private fun reply(path: String, body: String, code: Int = 200) { replies[path] = code to body }
    /**
     * A path outside the centre prefix, such as the lookup at the admin URL, is kept whole because
     * substringAfter returns the full string when the prefix is missing.
     */
    private fun paths() = seen.map { it.path!!.substringAfter("/center/101/").substringBefore('?') }

    /**
     * Writes each field the launch and main screens read. The end date is set only when expired,
     * and the role also picks the username.
     */
    private fun session(role: String = "user", expired: Boolean = false) = SessionManager(ctx).apply {
        baseUrl = server.url("/center/101/").toString(); token = "tok"; cityCode = "ram"; centerNumber = "101"
        user = User(id = 2, username = if (role == "admin") "admin" else "medic", fullName = "سامي خليل", role = role)
        subExpired = expired; subEndDate = if (expired) "2025-12-31" else ""
    }

    /**
     * Fails the test with "timed out" rather than returning once ms have passed; the sleep gives
     * server threads time to reply between idles.
     */
    private fun pump(ms: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * peek waits without taking the intent; the final call takes it off the queue, so the next
     * call waits for the one after.
     */
    private fun nextStarted(): Intent {
        pump { shadowOf(ctx).peekNextStartedActivity() != null }
        return shadowOf(ctx).nextStartedActivity
    }

    /**
     * setup() drives the activity to resumed; the default intent names the class, and a given
     * intent carries its extras in.
     */
    private fun <T : Activity> start(cls: Class<T>, i: Intent = Intent(ctx, cls)): T = Robolectric.buildActivity(cls, i).setup().get()

    /**
     * Only TextViews on screen count, buttons included, since Button is a TextView.
     */
    private fun texts(a: Activity) = allViews(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    /**
     * Clicks the first view whose whole text equals the label; with no match first() throws.
     */
    private fun click(a: Activity, label: String) =
        allViews(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    private fun LoginActivity.enterCentre(city: String, num: String) {
        findViewById<EditText>(R.id.etCityCode).setText(city)
        findViewById<EditText>(R.id.etCenterNumber).setText(num)
        findViewById<Button>(R.id.btnNext).performClick()
    }
    private fun LoginActivity.enterCredentials(u: String, p: String) {
        findViewById<EditText>(R.id.etUsername).setText(u)
        findViewById<EditText>(R.id.etPassword).setText(p)
        findViewById<Button>(R.id.btnLogin).performClick()
    }
    /**
     * Any login now returns token "t-<role>", a subscription flag as given and days left of -5.
     */
    private fun loginReply(role: String, expired: Boolean) = reply("api/mobile/login",
        """{"ok":true,"token":"t-$role","fcm_topic":"center_101","sub_expired":$expired,"sub_end_date":"2025-12-31","sub_days_left":-5,
           "user":{"id":2,"username":"$role","full_name":"سامي خليل","role":"$role","can_write":true}}""")
    /**
     * The lookup hands back this server's centre URL, so after lookup every centre call goes to
     * "/center/101/".
     */
    private fun lookupReply() = reply("api/center/lookup",
        """{"ok":true,"url":"${server.url("/center/101/")}","name_ar":"مركز إسعاف رام الله","logo_path":"/static/logo.png"}""")

    // ── J1 sign in ──────────────────────────────────────────────────────────
    @Test fun signInFindsTheCentreSavesTheSessionAndOpensMain() {
        // The admin URL is the server root with its trailing slash removed; the lookup request
        // goes there.
        SessionManager(ctx).adminUrl = server.url("").toString().trimEnd('/')
        lookupReply(); loginReply("user", expired = false)
        val login = start(LoginActivity::class.java)
        login.enterCentre("ram", "101")
        // The credentials step shows only after the lookup reply has come back.
        pump { login.findViewById<View>(R.id.stepLogin).visibility == View.VISIBLE }
        // The centre name from the lookup is shown followed by the code the user typed.
        assertEquals("مركز إسعاف رام الله — ram/101", login.findViewById<TextView>(R.id.tvCenterCode).text.toString())
        login.enterCredentials("medic", "medic123")

        // Main is the next activity started after sign-in; nextStarted takes its intent.
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        val s = SessionManager(ctx)
        assertEquals("t-user", s.token)
        assertEquals(server.url("/center/101/").toString(), s.baseUrl)
        assertEquals("سامي خليل", s.user?.displayName)
        // The last request is the login and the first is the lookup, so their bodies hold the
        // username and the typed code "ram/101".
        assertEquals("medic", JSONObject(seen.last().body.readUtf8()).getString("username"))
        assertEquals("ram/101", JSONObject(seen.first().body.readUtf8()).getString("code"))
        // The login request carries the same device id that the session reports.
        assertEquals(s.deviceId, seen.last().getHeader("X-Device-ID"))
    }

    /**
     * Each check runs on the same LoginActivity, changing only the reply and the input between
     * steps.
     */
    @Test fun signInShowsErrorsForEmptyFieldsUnknownCentreAndWrongPassword() {
        SessionManager(ctx).adminUrl = server.url("").toString().trimEnd('/')
        val login = start(LoginActivity::class.java)
        val centreError = login.findViewById<TextView>(R.id.tvCenterError)
        // A number of only a space counts as empty: the error is shown at once and no request is
        // sent.
        login.enterCentre("ram", " ")
        assertEquals("يرجى إدخال رمز المدينة ورقم المركز", centreError.text.toString())
        assertTrue(seen.isEmpty())

        // A 404 from the lookup shows the server's message and keeps the credentials step hidden.
        reply("api/center/lookup", """{"ok":false,"message":"لا يوجد مركز بهذا الرمز"}""", 404)
        login.enterCentre("ram", "999")
        pump { centreError.visibility == View.VISIBLE }
        assertEquals("لا يوجد مركز بهذا الرمز", centreError.text.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.stepLogin).visibility)

        lookupReply()
        login.enterCentre("ram", "101")
        pump { login.findViewById<View>(R.id.stepLogin).visibility == View.VISIBLE }
        val loginError = login.findViewById<TextView>(R.id.tvLoginError)
        // An empty password is caught at once, before any request, so no pump is needed.
        login.enterCredentials("medic", "")
        assertEquals("يرجى تعبئة جميع الحقول", loginError.text.toString())

        // A 401 shows the server's message, starts no activity and leaves the saved token empty.
        reply("api/mobile/login", """{"ok":false,"message":"اسم المستخدم أو كلمة المرور غير صحيحة"}""", 401)
        login.enterCredentials("medic", "wrong")
        pump { loginError.visibility == View.VISIBLE }
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة", loginError.text.toString())
        assertNull(shadowOf(ctx).peekNextStartedActivity())
        assertEquals("", SessionManager(ctx).token)
    }

    /**
     * The admin role together with sub_expired true sends sign-in to the subscription screen
     * instead of Main.
     */
    @Test fun expiredAdminSignInLandsOnTheSubscriptionScreen() {
        SessionManager(ctx).adminUrl = server.url("").toString().trimEnd('/')
        lookupReply(); loginReply("admin", expired = true)
        val login = start(LoginActivity::class.java)
        login.enterCentre("ram", "101")
        pump { login.findViewById<View>(R.id.stepLogin).visibility == View.VISIBLE }
        login.enterCredentials("admin", "admin123")
        val next = nextStarted()
        assertEquals(SubscriptionExpiredActivity::class.java.name, next.component!!.className)
        // sub_days_left from the login reply is passed on as the days_left extra.
        assertEquals(-5, next.getIntExtra("days_left", 0))
    }

    // ── J2 resume at launch ─────────────────────────────────────────────────
    private fun splash(): Intent {
        // Splash is started and the looper advanced 600 ms so its delayed step runs; the started
        // intent is returned.
        start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS)
        return nextStarted()
    }

    /**
     * Only device status and lockdown status are asked for, in that order, and the second carries
     * the token. Main is not built here, so none of its calls appear.
     */
    @Test fun launchWithSessionChecksDeviceThenLockdownThenOpensMain() {
        session()
        reply("lockdown-status", """{"ok":true,"locked":false,"sub_expired":true,"sub_end_date":"2025-12-31","sub_days_left":-5}""")
        assertEquals(MainActivity::class.java.name, splash().component!!.className)
        assertEquals(listOf("api/mobile/device/status", "api/mobile/lockdown-status"), paths())
        assertEquals("tok", seen[1].getHeader("X-Auth-Token"))
        // An expired staff user still goes on to Main; the subscription state is kept for it.
        assertTrue(SessionManager(ctx).subExpired)
    }

    /**
     * A blocked device ends the session and opens the lockdown as a device "security" lock with
     * the server's reason. Lockdown status is never requested.
     */
    @Test fun launchOnABlockedDeviceLogsOutAndShowsTheDeviceLockdown() {
        session()
        reply("device/status", """{"ok":true,"blocked":true,"reason":"محاولات دخول فاشلة متكررة"}""")
        val next = splash()
        assertEquals(LockdownActivity::class.java.name, next.component!!.className)
        assertEquals("security", next.getStringExtra("type"))
        assertTrue(next.getBooleanExtra("device", false))
        assertEquals("محاولات دخول فاشلة متكررة", next.getStringExtra("reason"))
        assertFalse(SessionManager(ctx).isLoggedIn)
        assertEquals(listOf("api/mobile/device/status"), paths())
    }

    /**
     * The type passed on comes from the reason text, here "maintenance", and a system lock keeps
     * the session.
     */
    @Test fun launchOnALockedSystemShowsTheLockdownTypedFromItsReason() {
        session()
        reply("lockdown-status", """{"ok":true,"locked":true,"reason":"صيانة مجدولة للنظام"}""")
        val next = splash()
        assertEquals(LockdownActivity::class.java.name, next.component!!.className)
        assertEquals("maintenance", next.getStringExtra("type"))
        assertTrue(SessionManager(ctx).isLoggedIn)
    }

    /**
     * The same expired lockdown reply that lets a staff user into Main sends an admin to the
     * subscription screen.
     */
    @Test fun launchAsExpiredAdminOpensTheSubscriptionScreen() {
        session(role = "admin")
        reply("lockdown-status", """{"ok":true,"locked":false,"sub_expired":true,"sub_end_date":"2025-12-31","sub_days_left":-5}""")
        assertEquals(SubscriptionExpiredActivity::class.java.name, splash().component!!.className)
    }

    // ── J3 sign out ─────────────────────────────────────────────────────────
    @Test fun drawerFooterSignOutAsksThenReturnsToLogin() {
        // session() saves the session before Main is built, since Main reads it on start.
        session()
        val main = start(MainActivity::class.java)
        // Waits until Main has asked for system messages. The reply is an empty list, so no
        // message dialog opens, and the latest dialog after the click is the sign-out
        // confirmation.
        pump { paths().contains("api/messages") }
        click(main, "⎋  تسجيل الخروج")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The session is kept until the confirmation is accepted.
        assertTrue(SessionManager(ctx).isLoggedIn)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(SessionManager(ctx).isLoggedIn)
        // Main finishes after the confirmed sign-out; the next intent opens Login and the session
        // is cleared.
        assertTrue(main.isFinishing)
    }

    /**
     * The session is saved again on each pass because the previous pass cleared it. Both screens
     * start Login with FLAG_ACTIVITY_CLEAR_TASK set.
     */
    @Test fun lockdownAndSubscriptionScreensSignOutToLogin() {
        for (screen in listOf(LockdownActivity::class.java, SubscriptionExpiredActivity::class.java)) {
            session()
            val a = start(screen)
            click(a, "🚪 تسجيل الخروج")
            val next = nextStarted()
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            assertFalse(SessionManager(ctx).isLoggedIn)
        }
    }

    // ── J37 lockdown screen ─────────────────────────────────────────────────
    private fun lockdown(type: String, device: Boolean = false) = start(LockdownActivity::class.java,
        Intent(ctx, LockdownActivity::class.java).putExtra("reason", "إيقاف مؤقت بقرار الإدارة").putExtra("type", type).putExtra("device", device))

    /**
     * ApiClient is initialised with the session here because the lockdown screen is started
     * directly rather than through launch or login.
     */
    @Test fun lockdownRefreshStaysWhileLockedAndOpensMainOnceLifted() {
        session().also { com.mimetia.sos.data.api.ApiClient.init(it.baseUrl, it.token, it.deviceId) }
        reply("lockdown-status", """{"ok":true,"locked":true,"reason":"إيقاف مؤقت بقرار الإدارة"}""")
        val a = lockdown("general")
        assertTrue(texts(a).contains("إيقاف مؤقت بقرار الإدارة"))
        click(a, "🔄 تحديث الحالة")
        // While still locked, the refresh shows a toast and the screen stays open.
        pump { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("لازال الإيقاف سارياً", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)

        // Once the reply says unlocked, the same button opens Main and finishes the lockdown
        // screen.
        reply("lockdown-status", """{"ok":true,"locked":false}""")
        click(a, "🔄 تحديث الحالة")
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(a.isFinishing)
    }

    /**
     * The admin unlock button is missing for a financial lock and for a device lock; for a
     * maintenance lock it asks first and, once confirmed, sends a POST to security/unlock and
     * opens Main.
     */
    @Test fun adminUnlockIsOfferedForAMaintenanceLockOnlyAndLiftsIt() {
        session(role = "admin").also { com.mimetia.sos.data.api.ApiClient.init(it.baseUrl, it.token, it.deviceId) }
        assertFalse(texts(lockdown("financial")).contains("🔓 رفع الإيقاف (المدير)"))
        assertFalse(texts(lockdown("general", device = true)).contains("🔓 رفع الإيقاف (المدير)"))

        val a = lockdown("maintenance")
        click(a, "🔓 رفع الإيقاف (المدير)")
        // The confirmation here is a framework AlertDialog, read through ShadowAlertDialog, unlike
        // the AppCompat dialogs elsewhere.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("POST", seen.single { it.path!!.endsWith("api/mobile/security/unlock") }.method)
    }

    /**
     * A 500 with a body that is not JSON counts as still blocked, so a toast shows and the screen
     * stays. Once unblocked, the refresh goes to Login with the session cleared.
     */
    @Test fun deviceLockdownCountsFailuresAsBlockedAndSendsToLoginOnceUnblocked() {
        session()
        reply("device/status", "not json", 500)
        val a = lockdown("security", device = true)
        click(a, "🔄 تحديث الحالة")
        pump { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(a.isFinishing)

        reply("device/status", """{"ok":true,"blocked":false}""")
        click(a, "🔄 تحديث الحالة")
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(SessionManager(ctx).isLoggedIn)
    }

    // ── J38 subscription-expired screen ─────────────────────────────────────
    @Test fun expiredStaffRegistersACaseInMainsExpiredMode() {
        // The expired staff session is saved before the subscription screen starts.
        session(expired = true)
        val a = start(SubscriptionExpiredActivity::class.java)
        // The register button starts Main and finishes the subscription screen.
        click(a, "➕ تسجيل حالة جديدة")
        val next = nextStarted()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(a.isFinishing)

        // Main is built from the intent the subscription screen sent, so its extras put Main into
        // expired mode.
        val main = start(MainActivity::class.java, next)
        shadowOf(Looper.getMainLooper()).idle()
        // In expired mode the first screen is the new-case form. The drawer has some entries and
        // leaves others out.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is NewPatientFragment)
        val drawer = allViews(main.findViewById(R.id.navDrawer)).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(drawer.containsAll(listOf("مريض جديد", "الفواتير", "التحديثات")))
        assertFalse(drawer.contains("Check List") || drawer.contains("بطاقتي"))
    }

    /**
     * The end date and days_left = -5 come in as extras; -5 is shown as "5" in the notice, and the
     * register button is absent for an admin.
     */
    @Test fun expiredAdminSeesTheMessageAndSignOutOnly() {
        session(role = "admin", expired = true)
        val a = start(SubscriptionExpiredActivity::class.java, Intent(ctx, SubscriptionExpiredActivity::class.java)
            .putExtra("end_date", "2025-12-31").putExtra("days_left", -5))
        val shown = texts(a)
        assertTrue(shown.containsAll(listOf("⚠️ انتهى اشتراك مركزك", "انتهى بتاريخ 2025-12-31 — منذ 5 يوم", "🚪 تسجيل الخروج")))
        assertFalse(shown.contains("➕ تسجيل حالة جديدة"))
    }

    // ── J39 system messages ─────────────────────────────────────────────────
    @Test fun newestSystemMessageIsShownAndOkMarksItRead() {
        session()
        // Two messages are served; the one with id 9 carries the later time.
        reply("api/messages", """[{"id":9,"title":"عاد النظام للعمل","body":"تم رفع الإيقاف عن النظام","type":"success","time":"2026-01-02 10:00:00"},
            {"id":4,"title":"مرحبًا بكم","body":"أكمل بطاقة الموظف","type":"info","time":"2026-01-01 09:00:00"}]""")
        // Main fetches system messages on start and opens a dialog for one of them.
        start(MainActivity::class.java)
        // Waits until the latest dialog's message is the body of the id 9 message, the newer of
        // the two.
        pump { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.findViewById<TextView>(android.R.id.message)
            ?.text?.toString() == "تم رفع الإيقاف عن النظام" }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Pressing the positive button is what sends the dismiss request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pump { paths().any { it.startsWith("api/messages/") } }
        // Only message 9 is dismissed; the older message 4 gets no request.
        assertEquals(listOf("api/messages/9/dismiss"), paths().filter { it.startsWith("api/messages/") })
    }
}
