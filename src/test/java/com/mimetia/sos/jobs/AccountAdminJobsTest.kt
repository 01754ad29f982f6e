/*
 * Runs the account and administration screens of MainActivity under Robolectric against a
 * MockWebServer. Each test first sets `answer`, then calls `start` to install the dispatcher, seed
 * the SessionManager and launch the activity. The activity then talks to the server, and the test
 * drives it by tapping views found by their shown text. The `pump` and `waitFor` helpers advance
 * the main looper in real time. This gives OkHttp's background threads a chance to deliver
 * replies, because Robolectric's paused looper does not run them. Every request is stored in
 * `seen`, so tests can later check the method, the path and the exact body the app sent.
 */
package com.mimetia.sos.jobs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.R
import com.mimetia.sos.allViews
import com.mimetia.sos.hostNetwork
import com.mimetia.sos.data.models.User
import com.mimetia.sos.ui.screens.DashboardFragment
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.MyProfileFragment
import com.mimetia.sos.ui.screens.Screen
import com.mimetia.sos.ui.screens.WebPageFragment
import com.mimetia.sos.utils.SessionManager
import java.io.File
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J31–J36: my card, my profile and its lock, updates, centre settings, security console, SOS report. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountAdminJobsTest {

    /**
     * One server per test instance. JUnit builds a fresh instance for each test, and tearDown
     * shuts it down.
     */
    private val server = MockWebServer()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The dispatcher adds to this list on MockWebServer's thread while the test reads it on the
     * main thread. That is why it is a synchronized list and why `request` locks it while
     * iterating.
     */
    private val seen: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    /** The test's own answers (method, path without the centre prefix, body) → JSON, or null for the start-up defaults. */
    private var answer: (String, String, String) -> Any? = { _, _, _ -> null }

    /**
     * Shuts the server down after every test, so no port or dispatcher carries over into the next
     * one.
     */
    @After fun tearDown() = server.shutdown()

    /**
     * The order matters. The dispatcher is set before `server.start()`, and the session fields are
     * written before the activity is built, so MainActivity finds a signed-in user, a base URL and
     * the expiry flag from its very first frame. The `expired` argument only sets `subExpired`.
     */
    private fun start(user: User, expired: Boolean = false): MainActivity {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                // Strips the centre prefix and the query, so "/center/4/api/mobile/profile?x=1"
                // becomes "api/mobile/profile". This stripped form is the path that `answer` and
                // the defaults match on.
                val path = request.path!!.substringAfter("/center/4/").substringBefore('?')
                // The body is cloned before reading so that the buffer kept in `seen` stays
                // unread, because tests call `readUtf8()` on it later. When `answer` returns null,
                // the start-up defaults below supply the reply.
                val out = answer(request.method!!, path, request.body.clone().readUtf8()) ?: when {
                    // The default profile is complete, so no test starts under the profile lock
                    // unless its `answer` overrides this path.
                    path == "api/mobile/profile" -> """{"ok":true,"complete":true,"missing":[]}"""
                    path == "api/messages" -> "[]"
                    // Build "99" is the build that sameServerBuildGivesNoPrompt treats as the
                    // app's own, so by default no update dialog appears.
                    path.endsWith("version.json") -> """{"version":"9.2","build":"99"}"""
                    path.endsWith("changelog.json") -> "[]"
                    else -> """{"ok":true,"locked":false,"blocked":false,"count":0}"""
                }
                // An `answer` may return a ready MockResponse to set a status code, for example
                // 400 or 404. Any other value is sent as a JSON body through `toString()`.
                return out as? MockResponse ?: MockResponse().setBody(out.toString()).setHeader("Content-Type", "application/json")
            }
        }
        server.start()
        SessionManager(ctx).apply {
            token = "tok"; baseUrl = server.url("/center/4/").toString(); this.user = user; subExpired = expired
        }
        // Gives the start-up requests and the first fragment transaction 800 ms of real time to
        // settle before the test goes on.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { pump(800) }
    }

    /**
     * Each pass moves the paused main looper forward 50 ms and then sleeps 20 ms of real time, so
     * that network threads can post their results. The loop counts wall-clock time, not looper
     * time.
     */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(20)
        }
    }
    /**
     * Polls `cond` every ~100 ms and fails after 8 s with "timed out waiting for …". Unlike
     * `pump`, it fails the test rather than just returning.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; pump(100) }
    }
    /**
     * Returns the latest matching request, or null. The path is compared by its ending after
     * dropping the query, so "change-password" matches the full
     * "/center/4/api/mobile/profile/change-password".
     */
    private fun request(method: String, path: String): RecordedRequest? =
        synchronized(seen) { seen.lastOrNull { it.method == method && it.path!!.substringBefore('?').endsWith(path) } }
    private fun awaitRequest(method: String, path: String): RecordedRequest {
        waitFor("$method $path") { request(method, path) != null }; return request(method, path)!!
    }

    /**
     * Only views that are actually shown count. EditText is a TextView, so the contents of fields
     * are included as well.
     */
    private fun texts(v: View) = allViews(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    private fun content(main: MainActivity): View = main.findViewById(R.id.fragmentContainer)
    private fun fragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    private fun drawer(main: MainActivity) = allViews(main.findViewById(R.id.navDrawer)).filter { it.id == R.id.tvNavLabel }.map { (it as TextView).text.toString() }
    private fun edits(v: View) = allViews(v).filterIsInstance<EditText>()
    /** Taps the view showing [text] (or the nearest ancestor that takes taps). */
    private fun tap(root: View, text: String) {
        // Takes the first exact match in tree order. Tests that have several buttons with the same
        // label, such as the unblock action, therefore hit the first one.
        var v: View = allViews(root).firstOrNull { it is TextView && it.text.toString() == text } ?: error("no '$text' on screen")
        // Climbs to the nearest ancestor with a click listener, because the label is often a child
        // of the row or card that handles the tap.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); pump(300)
    }
    private fun nav(main: MainActivity, label: String) { tap(main.findViewById(R.id.navDrawer), label); pump(300) }
    /**
     * ShadowDialog keeps every dialog that was ever shown, including dismissed ones, so this
     * filter keeps only those still on screen.
     */
    private fun showing(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }
    /**
     * Picks the newest showing dialog with any text containing `text`. It throws if there is none.
     */
    private fun dialogWith(text: String) = showing().last { d -> texts(d.window!!.decorView).any { text in it } }
    /**
     * Presses the positive button of either an AppCompat or a framework AlertDialog. Any other
     * dialog type fails the cast.
     */
    private fun confirm(d: Dialog) {
        ((d as? androidx.appcompat.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
            ?: (d as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        pump(300)
    }
    /** Answers the gallery picker the fragment started with a real JPEG. */
    private fun pickPhoto(main: MainActivity) {
        // Writes a real 60×80 JPEG at quality 90, so the app has decodable image bytes to upload.
        val f = File(ctx.cacheDir, "picked.jpg")
        f.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Consumes the picker launch that the fragment queued. It must run after the tap that
        // opens the picker, or it fails with "no picker started".
        val started = shadowOf(main).nextStartedActivityForResult ?: error("no picker started")
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /**
     * Only the role separates `admin` from the two "user" accounts. The ids are what the employee
     * `user_id` values in the card tests are matched against.
     */
    private val staff = User(id = 2, username = "medic", fullName = "أحمد يوسف", role = "user")
    private val trainee = User(id = 3, username = "trainee", fullName = "ليلى حسن", role = "user")
    private val admin = User(id = 1, username = "admin", fullName = "سامي خليل", role = "admin")
    /**
     * Builds a profile reply in which `complete` is true exactly when `missing` is empty. For
     * example, listOf("a") gives "complete":false,"missing":["a"]. The other fields are fixed, so
     * a save echoes them back.
     */
    private fun card(missing: List<String>, nameEn: String = "") =
        """{"ok":true,"complete":${missing.isEmpty()},"missing":[${missing.joinToString { "\"$it\"" }}],"name_ar":"ليلى حسن","name_en":"$nameEn",""" +
            """"id_number":"400000003","phone":"0599000003","job":"emt","blood_type":"A+","address":"نابلس"}"""

    // ── J31 my ID card ──────────────────────────────────────────────────────
    @Test fun myCardLoadsTheLinkedEmployeeAndUploadsANewPhoto() {
        // Employee 8 has user_id 2, which is the staff user's id, so the staff account has a
        // linked employee here.
        answer = { _, p, _ ->
            when (p) {
                "api/mobile/settings" -> """{"center_ar":"مركز","card_color":"#1D4ED8"}"""
                "api/mobile/employees" -> """[{"id":7,"name_ar":"سامي خليل","user_id":1},{"id":8,"name_ar":"أحمد يوسف","user_id":2}]"""
                "api/mobile/upload-photo" -> """{"ok":true,"photo":"/uploads/emp_8.jpg"}"""
                else -> null
            }
        }
        hostNetwork(true)
        val main = start(staff)
        nav(main, "بطاقتي")
        // The card's actions are shown; the card image itself comes after a blanked colour literal (makeLabel).
        waitFor("card actions") { "🖨️ طباعة الوجهين" in texts(content(main)) }
        // Checks that the employee list was actually fetched on the way to showing the card.
        assertNotNull(request("GET", "api/mobile/employees"))
        tap(content(main), "🖨️ طباعة الوجهين")
        assertTrue(ShadowToast.showedToast("جارٍ تحميل البطاقة…"))

        tap(content(main), "📷 تغيير الصورة")
        pickPhoto(main)
        val up = awaitRequest("POST", "api/mobile/upload-photo")
        assertEquals("tok", up.getHeader("X-Auth-Token"))
        // The upload is multipart, with a part named "photo" and a fixed filename, and it carries
        // the session token in the header.
        assertTrue(up.body.readUtf8().contains("name=\"photo\"; filename=\"photo.jpg\""))
    }

    @Test fun myCardWithoutALinkedEmployeeSaysSo() {
        // No employee has user_id 2, so the staff user is left unlinked and the photo action must
        // not appear.
        answer = { _, p, _ -> if (p == "api/mobile/employees") """[{"id":7,"user_id":1}]""" else null }
        hostNetwork(true)
        val main = start(staff)
        nav(main, "بطاقتي")
        waitFor("no-card note") { "حسابك غير مرتبط بموظف — تواصل مع المدير" in texts(content(main)) }
        assertFalse("📷 تغيير الصورة" in texts(content(main)))
    }

    // ── J32 my profile and the profile-incomplete lock ──────────────────────
    @Test fun completingTheCardReleasesTheProfileLock() {
        var saved = ""
        // The GET reports one missing field, so the app opens locked on the profile. The PUT
        // answers with a complete card, which is what releases the lock.
        answer = { m, p, body ->
            when {
                p != "api/mobile/profile" -> null
                m == "PUT" -> { saved = body; card(emptyList(), "Layla Hasan") }
                else -> card(listOf("الاسم بالإنجليزي"))
            }
        }
        val main = start(trainee)
        waitFor("lock") { fragment(main) is MyProfileFragment && "💾 حفظ البطاقة" in texts(content(main)) }
        // While locked, the drawer offers only these three entries, in this order.
        assertEquals(listOf("ملفي الشخصي", "جاهزية الطوارئ", "التحديثات"), drawer(main))

        // Index 1 is the second EditText of the profile form, which this test treats as the
        // English-name field. If the form order changes, this index must change with it.
        edits(content(main))[1].setText("Layla Hasan")
        tap(content(main), "💾 حفظ البطاقة")
        waitFor("release") { fragment(main) is DashboardFragment }
        // The saved body includes fields the user did not touch, such as blood_type "A+", taken
        // from the loaded card.
        assertTrue(saved.contains("\"name_en\":\"Layla Hasan\"") && saved.contains("\"blood_type\":\"A+\""))
        assertTrue(ShadowToast.showedToast("✅ اكتملت بطاقتك — تم تفعيل حسابك"))
        assertTrue(drawer(main).containsAll(listOf("المرضى", "بطاقتي", "ملفي الشخصي")))
    }

    @Test fun lockedAccountStaysOnTheProfileUntilThePhotoCompletesIt() {
        // The flag flips on upload, so the profile reads that follow the upload report the card as
        // complete.
        var photo = false
        answer = { m, p, _ ->
            when {
                p == "api/mobile/upload-photo" -> { photo = true; """{"ok":true,"photo":"/uploads/emp_3.jpg"}""" }
                p != "api/mobile/profile" -> null
                else -> card(if (photo) emptyList() else listOf("الصورة الشخصية"), "Layla Hasan")
            }
        }
        val main = start(trainee)
        waitFor("lock") { "💾 حفظ البطاقة" in texts(content(main)) }
        // Navigating straight to another screen while locked is refused with a toast, and the app
        // stays on the profile.
        main.navigateTo(Screen.PATIENTS); pump(300)
        assertTrue(ShadowToast.showedToast("🔒 أكمل بطاقة الموظف أولًا ليُفعَّل حسابك"))
        assertTrue(fragment(main) is MyProfileFragment)

        // Saving while the photo is still missing gives a partial-save toast that names the
        // missing item, and the lock stays.
        tap(content(main), "💾 حفظ البطاقة")
        waitFor("partial save") { ShadowToast.showedToast("تم الحفظ — ما زال ناقصًا: الصورة الشخصية") }
        assertFalse("المرضى" in drawer(main))

        // The tappable ImageView (the profile photo) is what opens the gallery picker on this
        // screen.
        allViews(content(main)).first { it is android.widget.ImageView && it.hasOnClickListeners() }.performClick()
        pickPhoto(main)
        waitFor("release by photo") { fragment(main) is DashboardFragment }
        assertTrue("المرضى" in drawer(main))
    }

    @Test fun passwordChangeChecksItsFieldsBeforeAskingTheServer() {
        // The server rejects the password change with 400 and a message. The test expects that
        // message to reach a toast.
        answer = { _, p, _ ->
            if (p == "api/mobile/profile/change-password")
                MockResponse().setResponseCode(400).setBody("""{"ok":false,"message":"كلمة المرور الحالية غير صحيحة"}""")
            else null
        }
        val main = start(staff)
        nav(main, "ملفي الشخصي")
        waitFor("profile") { "تغيير كلمة المرور" in texts(content(main)) }
        // The three password fields are taken to be the last three EditTexts, in the order
        // current, new, confirmation.
        val (old, new, again) = edits(content(main)).takeLast(3)
        fun attempt(o: String, n: String, c: String) { old.setText(o); new.setText(n); again.setText(c); tap(content(main), "تغيير كلمة المرور") }

        // Each invalid case is rejected on the device with its own toast: an empty current
        // password, a new password under 4 characters ("abc"), and a confirmation that does not
        // match.
        attempt("", "abcd", "abcd"); assertEquals("أدخل كلمة المرور الحالية", ShadowToast.getTextOfLatestToast())
        attempt("x", "abc", "abc"); assertEquals("كلمة المرور الجديدة قصيرة (4 أحرف على الأقل)", ShadowToast.getTextOfLatestToast())
        attempt("x", "abcd", "abce"); assertEquals("تأكيد كلمة المرور غير مطابق", ShadowToast.getTextOfLatestToast())
        // None of the three invalid attempts reached the server.
        assertEquals(null, request("POST", "change-password"))

        attempt("wrong", "abcd", "abcd")
        val sent = awaitRequest("POST", "change-password")
        // Only the current and the new password are sent. The confirmation value is not part of
        // the body.
        assertEquals("""{"old_password":"wrong","new_password":"abcd"}""", sent.body.readUtf8())
        waitFor("rejection") { ShadowToast.showedToast("❌ كلمة المرور الحالية غير صحيحة") }
        assertEquals("wrong", old.text.toString())   // kept for correction
    }

    // ── J33 app updates ─────────────────────────────────────────────────────
    @Test fun newerServerBuildPromptsTheDownloadEvenInExpiredMode() {
        // Build "100" is above the default "99", which is what triggers the update prompt.
        answer = { _, p, _ ->
            if (p.endsWith("version.json")) """{"version":"4.8","build":"100","release_notes":"إصلاح رفع الصورة","download_url":"/static/app/medapp-v4.apk"}"""
            else null
        }
        // The app starts in expired-subscription mode, and the prompt must still appear.
        val main = start(staff, expired = true)
        waitFor("prompt") { showing().any { d -> texts(d.window!!.decorView).any { "v4.8" in it } } }
        confirm(dialogWith("v4.8"))
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The relative download_url is resolved under the centre base, so
        // "/static/app/medapp-v4.apk" opens as ".../center/4/static/app/medapp-v4.apk".
        assertEquals(server.url("/center/4/static/app/medapp-v4.apk").toString(), open.dataString)

        // The updates screen stays open in expired mode; it reads both files, then stops at a blanked colour literal (versionRow).
        nav(main, "التحديثات")
        // The changelog is fetched from the same static folder as version.json.
        awaitRequest("GET", "static/app/changelog.json")
        assertEquals("📱 التحديثات", main.findViewById<TextView>(R.id.tvFormTitle).text.toString())
    }

    @Test fun sameServerBuildGivesNoPrompt() {
        start(staff)   // the server reports build 99, the app's own
        // The extra 500 ms gives any dialog time to appear before the assertion that none did.
        awaitRequest("GET", "static/app/version.json"); pump(500)
        assertTrue(showing().none { d -> texts(d.window!!.decorView).any { "تحديث" in it } })
    }

    // ── J34 centre settings ─────────────────────────────────────────────────
    @Test fun settingsLoadAndSaveAllSeventeenFields() {
        // The server returns only 4 of the settings keys, so the remaining fields load empty.
        answer = { m, p, _ ->
            if (p == "api/mobile/settings" && m == "GET") """{"center_ar":"مركز إسعاف رام الله","phone":"022951234","card_color":"#1D4ED8","back_text_he":"כרטיס"}"""
            else null
        }
        val main = start(admin)
        nav(main, "إعدادات المركز")
        // The form counts as loaded once it shows all 17 EditTexts.
        waitFor("form") { edits(content(main)).size == 17 }
        val f = edits(content(main))
        // Index 0 holds center_ar and index 4 holds phone.
        assertEquals(listOf("مركز إسعاف رام الله", "022951234"), listOf(f[0].text.toString(), f[4].text.toString()))
        f[4].setText("022999888")
        main.findViewById<View>(R.id.btnSave).performClick()
        val put = com.google.gson.JsonParser.parseString(awaitRequest("PUT", "api/mobile/settings").body.readUtf8()).asJsonObject
        // The PUT carries all 17 keys, including those the server never sent. A value that was
        // loaded but not edited, such as back_text_he, comes back unchanged.
        assertEquals(17, put.size())
        assertEquals("022999888", put["phone"].asString); assertEquals("כרטיס", put["back_text_he"].asString)
        waitFor("saved") { ShadowToast.showedToast("✅ تم حفظ الإعدادات") }
    }

    // ── J35 security console ────────────────────────────────────────────────
    private fun status(locked: String = "") = """{"ok":true,"admin":true,"level":"high","stats":{"total":4,"high_7d":1},""" +
        """"blocked":[{"ip":"10.0.0.7","reason":"فحص منافذ","count":14,"expires":"2026-12-31 10:00:00"},{"ip":"10.0.0.9","expired":true}],""" +
        """"lock_reasons":[{"group":"صيانة","items":["صيانة مجدولة للنظام"]}]$locked}"""

    @Test fun securityConsoleUnblocksAnAddressAndLocksAndUnlocks() {
        // The lock and unlock POSTs flip this flag, so the next status read shows the new state.
        var locked = false
        answer = { m, p, _ ->
            when {
                p == "api/mobile/security/status" -> status(if (locked) ""","locked":true,"can_unlock":true,"lock_info":{"reason":"صيانة مجدولة للنظام"}""" else "")
                m == "POST" && p == "api/mobile/security/lock" -> { locked = true; """{"ok":true}""" }
                m == "POST" && p == "api/mobile/security/unlock" -> { locked = false; """{"ok":true}""" }
                else -> null
            }
        }
        val main = start(admin)
        nav(main, "الأمان")
        // The heading counts only the live block, (1), even though the list has two entries.
        waitFor("status") { "⛔ العناوين المحظورة (1)" in texts(content(main)) }
        assertEquals(1, texts(content(main)).count { it == "فك الحظر" })   // the expired block has none

        // Confirming the dialog that names the address sends the unblock.
        tap(content(main), "فك الحظر"); confirm(dialogWith("10.0.0.7"))
        assertEquals("""{"ip":"10.0.0.7"}""", awaitRequest("POST", "security/unblock").body.readUtf8())
        waitFor("toast") { ShadowToast.showedToast("✅ تم فك الحظر") }

        tap(content(main), "🔒 إيقاف النظام"); confirm(dialogWith("🔒 إيقاف النظام"))   // no reason given
        // Without a chosen reason, the app asks for one with a toast and sends nothing.
        assertEquals("اكتب سبب الإيقاف", ShadowToast.getTextOfLatestToast())
        assertEquals(null, request("POST", "security/lock"))
        tap(content(main), "🔒 إيقاف النظام")
        val d = dialogWith("🔒 إيقاف النظام")
        // Tapping a listed reason selects it, and confirming then sends that reason's text as the
        // lock reason.
        tap(d.window!!.decorView, "• صيانة مجدولة للنظام"); confirm(d)
        assertEquals("""{"reason":"صيانة مجدولة للنظام"}""", awaitRequest("POST", "security/lock").body.readUtf8())
        waitFor("locked view") { "السبب: صيانة مجدولة للنظام" in texts(content(main)) }

        // The unlock asks for confirmation first. The next status read, which now has
        // locked=false, brings back the running view.
        tap(content(main), "🔓 تشغيل النظام"); confirm(dialogWith("تشغيل النظام؟"))
        awaitRequest("POST", "security/unlock")
        waitFor("running again") { "🔓 النظام يعمل" in texts(content(main)) }
    }

    @Test fun securityRefusalsAreShownToTheAdmin() {
        answer = { _, p, _ ->
            when (p) {
                "api/mobile/security/status" -> status(""","locked":true,"is_financial":true,"unlock_block":"الإيقاف المالي يُرفع بعد تجديد الاشتراك"""")
                "api/mobile/security/unblock" -> MockResponse().setResponseCode(404).setBody("""{"ok":false,"message":"العنوان غير محظور"}""")
                else -> null
            }
        }
        val main = start(admin)
        nav(main, "الأمان")
        waitFor("status") { "🔒 النظام موقوف (مالي)" in texts(content(main)) }
        assertTrue("الإيقاف المالي يُرفع بعد تجديد الاشتراك" in texts(content(main)))
        assertFalse("🔓 تشغيل النظام" in texts(content(main)))

        tap(content(main), "فك الحظر"); confirm(dialogWith("10.0.0.7"))
        waitFor("refusal") { showing().any { d -> texts(d.window!!.decorView).containsAll(listOf("تعذّر التنفيذ", "العنوان غير محظور")) } }
    }

    // ── J36 SOS report ──────────────────────────────────────────────────────
    @Test fun sosReportOpensTheServerPageSignedIn() {
        // With the default replies, the admin can open the report screen straight from the drawer.
        val main = start(admin)
        nav(main, "تقرير الطوارئ")
        pump(300)
        assertTrue(fragment(main) is WebPageFragment)
        assertEquals("تقرير الطوارئ", main.findViewById<TextView>(R.id.tvTitle).text.toString())
        val web = shadowOf(allViews(content(main)).filterIsInstance<WebView>().single())
        // The page is loaded through m/open with the target path URL-encoded in `next`. The
        // session token is sent as a header, not in the URL.
        assertEquals(server.url("/center/4/m/open?next=%2Fsos%2Freport").toString(), web.lastLoadedUrl)
        assertEquals("tok", web.lastAdditionalHttpHeaders["X-Auth-Token"])
    }
}
