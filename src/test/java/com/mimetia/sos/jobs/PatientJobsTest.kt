/*
 * Drives the app's patient screens end to end under Robolectric: each test starts MainActivity
 * with a saved session, works the fragments through their views and dialogs, then checks both what
 * the screen shows and the requests the mock centre recorded. Canned replies come from base, which
 * checks path and method in order, so a more specific prefix must come before a broader one. A
 * test changes single endpoints by assigning an answer lambda that returns a status and body for
 * the requests it targets and null otherwise, and reads traffic through hit, awaitHit and hits.
 * Offline tests switch hostNetwork and read the freshDb database directly.
 */
package com.mimetia.sos.jobs

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.R
import com.mimetia.sos.hostNetwork
import com.mimetia.sos.allViews
import com.mimetia.sos.idle
import com.mimetia.sos.texts
import com.mimetia.sos.data.local.entities.PatientEntity
import com.mimetia.sos.data.models.User
import com.mimetia.sos.freshDb
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.NewPatientFragment
import com.mimetia.sos.ui.screens.PatientDetailFragment
import com.mimetia.sos.ui.screens.PatientsFragment
import com.mimetia.sos.ui.screens.Screen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Patient jobs (record/edit a case, case list, case detail, medical records, bridge forms, offline
 * work and sync) through MainActivity's screens, against a MockWebServer playing the centre.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PatientJobsTest : MockCentre() {

    /**
     * Formatted with Locale.US so the digits are ASCII whatever the device locale; the fixtures
     * embed it so the "today" period and the local getByDate lookups match the current day.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Case 7 fixture for the edit form and the detail screen: id 7 matches the id the POST answer
     * returns, equipment id 3 is what the detail's remove button deletes, and triage and
     * epcr_issues feed the critical label and the missing-documentation line.
     */
    private val patient7 = """{"id":7,"name":"محمد","father_name":"أحمد","family_name":"خليل","age":45,"price":350,"payment_type":"debt",
        "from_city":"رام الله","to_city":"نابلس","receipt_number":"1001","created_at":"$today 10:00:00","triage":"red",
        "equipment":[{"id":3,"name":"أكسجين","price":50}],"epcr_issues":["المآل"]}"""
    /**
     * One-item list page whose tabs, periods and sorts supply the labels the list test taps, their
     * keys being what the later requests must carry; can_edit and can_delete make the card show
     * its edit and delete buttons.
     */
    private val list = """{"ok":true,"items":[{"id":7,"name":"محمد أحمد خليل","receipt":"1001","ptype":"debt","ptype_ar":"دين","due":400,
        "remaining":400,"from":"رام الله","to":"نابلس","date":"$today","time":"10:00"}],"stats":{"count":1,"due":400,"remaining":400},
        "counts":{"all":1,"debt":1},"page":1,"pages":1,"tabs":[{"key":"","label":"الكل"},{"key":"debt","label":"دين"}],
        "periods":[{"key":"all","label":"كل الفترات"},{"key":"today","label":"اليوم"}],"sorts":[{"key":"new","label":"الأحدث"},
        {"key":"old","label":"الأقدم"}],"can_edit":true,"can_delete":true}"""

    /** What the sync pass and the form's loading ask for, beside MainActivity's start. */
    override fun base(h: Hit): String = when {
        // Must stay above the broader price-rules prefix further down, or the cities request would
        // get the empty array instead.
        h.path.startsWith("api/mobile/price-rules/cities") -> """{"ok":true,"cities":["رام الله","نابلس","القدس"]}"""
        h.path.startsWith("api/mobile/insurance-companies") -> """[{"id":1,"name":"ترست للتأمين"}]"""
        h.path.startsWith("api/mobile/patients/list") -> list
        // Only GET: the PUT and the delete subpaths of case 7 fall through to the later branches
        // or super.base.
        h.path.startsWith("api/mobile/patients/7") && h.method == "GET" -> patient7
        // The question mark limits this to the query form of the collection path, leaving the list
        // subpath and the bare POST path to their own branches.
        h.path.startsWith("api/mobile/patients?") -> """{"patients":[],"total":0,"pages":1}"""
        // Placed before the general profiles branch so a PUT to the medical endpoint gets an ok
        // reply rather than the profile array.
        h.method == "PUT" && h.path.startsWith("api/mobile/profiles/") -> """{"ok":"1","id":"5"}"""
        h.path.startsWith("api/mobile/profiles") || h.path.startsWith("api/search_profile") -> """[{"id":5,"label":"محمد أحمد خليل",
            "id_number":"401234567","age":"45","gender":"male","phone":"0599111222","allergies":"بنسلين","chronic_diseases":"diabetes",
            "medications":"","trips_count":2,"last_trip":"2026-12-01"}]"""
        h.path.startsWith("api/mobile/supplies") -> """{"ok":true,"items":[{"name":"جبيرة","group":"إصابات","price":40}]}"""
        h.path.startsWith("api/price") -> """{"ok":true,"price":350}"""
        h.path.startsWith("api/hospitals") -> """["مستشفى رفيديا"]"""
        // GET only, so the POST that sends a new bridge form is answered by super.base.
        h.path.startsWith("api/mobile/bridge") && h.method == "GET" -> """[{"id":1,"form_type":"إخراج","form_date":"$today",
            "driver_name":"خالد سعيد","car_number":"ر-101","patient_name":"سارة علي","patient_id":"402000111","created_at":"$today 09:00:00"}]"""
        h.path.startsWith("api/mobile/price-rules") -> "[]"
        // Exact path match: the returned id 7 is what sends saved cases to /claim/new/7 or
        // /patient/7/epcr.
        h.method == "POST" && h.path == "api/mobile/patients" -> """{"ok":true,"data":{"id":7}}"""
        else -> super.base(h)
    }

    // ── helpers ─────────────────────────────────────────────────────────────
    /** Starts MainActivity with a saved session: staff of an expired centre, or an admin. */
    private fun start(admin: Boolean = false, online: Boolean = true) {
        // Set before startMain so MainActivity comes up with the intended connectivity.
        hostNetwork(online)
        // Staff start with expired set, which opens the new-case form first; the admin starts
        // unexpired. The staff user has canDelete so the list cards offer delete.
        startMain(if (admin) User(id = 1, username = "boss", fullName = "سامي خليل", role = "admin")
                  else User(id = 2, username = "medic", fullName = "أحمد يوسف", canDelete = true), expired = !admin)
        // Safe call because the admin start is not expected to leave a dialog.
        ShadowDialog.getLatestDialog()?.dismiss()   // the expired-mode notice
    }

    private fun form() = fragment() as NewPatientFragment
    /**
     * A non-empty eqRows is taken as the sign that the form has finished building; view is null
     * before the fragment's layout exists.
     */
    private fun formReady() = waitFor("the form") { (fragment() as? NewPatientFragment)?.let { it.view != null && it.eqRows.isNotEmpty() } == true }


    /** Taps the first shown view whose text holds [text], through its nearest clickable ancestor. */
    private fun tap(text: String, v: View = screen()) {
        texts(v)
        // EditTexts are excluded so typed input never matches the label, and only shown views
        // count; the first match in tree order wins.
        var t: View? = allViews(v).firstOrNull { it.isShown && it is TextView && it !is EditText && text in it.text.toString() }
            ?: throw AssertionError("no '$text' in ${texts(v)}")
        // Climbs parents until one has a click listener; if none has one, t ends as null and the
        // !! below throws.
        while (t != null && !t.hasOnClickListeners()) t = t.parent as? View
        t!!.performClick()
        idle()
    }

    /**
     * Hint match is by containment with a null hint read as empty, so an empty hint picks the
     * first shown EditText; first throws if nothing matches.
     */
    private fun field(hint: String, v: View = screen()) =
        allViews(v).filterIsInstance<EditText>().first { it.isShown && hint in (it.hint ?: "").toString() }

    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        // Both dialog classes are handled because getButton is declared on each separately; the
        // default button is the positive one.
        when (val d = dialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            else -> fail("no dialog open")
        }
        idle()
    }

    private fun select(sp: Spinner, item: String) {
        // Matches the adapter item's toString exactly; first throws if the item is absent. The
        // idle afterwards lets the selection listener and any load it starts run.
        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it).toString() == item })
        idle(200)
    }

    /**
     * Uses the btnSave id on the current screen, which both the case form and the bridge form use.
     */
    private fun save() { screen().findViewById<View>(R.id.btnSave).performClick(); idle() }

    private fun webPath(): String? {
        val wv = allViews(screen()).filterIsInstance<WebView>().firstOrNull() ?: return null
        // Returns null when no WebView exists or nothing has loaded; otherwise the next query
        // parameter, the web page path the tests compare, such as /claim/new/7.
        return android.net.Uri.parse(shadowOf(wv).lastLoadedUrl ?: return null).getQueryParameter("next")
    }

    /**
     * Looked up on the activity, not the fragment, so the badge can be read whichever screen is
     * open.
     */
    private fun badge() = main.findViewById<TextView>(R.id.tvSyncStatus)

    // ── one test per job ────────────────────────────────────────────────────

    /** J10: the expired-mode staff start on the form; price, hospitals and the ID search fill it; saving opens the claim page. */
    @Test fun recordCase_pricesFillsFromProfileSavesAndOpensClaimPage() {
        start()
        formReady()
        val f = form()
        select(f.spFromCity, "رام الله"); select(f.spToCity, "نابلس")
        // Compared as "350.0" because the price of 350 is written into the field as a double.
        waitFor("the price") { f.etPrice.text.toString() == "350.0" }
        // The price request carries the from city; the hospitals request further down carries the
        // to city instead.
        assertEquals("رام الله", awaitHit("GET", "api/price").url.queryParameter("city"))
        assertTrue(shows("💰 السعر التلقائي: 350.0"))

        val hospital = allViews(screen()).filterIsInstance<AutoCompleteTextView>().first { "مستشفى" in (it.hint ?: "").toString() }
        // Clicking the field starts the hospitals load; one adapter item means the one-hospital
        // reply has arrived.
        hospital.performClick()
        waitFor("hospitals") { hospital.adapter.count == 1 }
        assertEquals("نابلس", hit("GET", "api/hospitals")!!.url.queryParameter("city"))
        hospital.setText("مستشفى رفيديا")

        // A nine-digit ID starts the profile search; its one result is offered in a list dialog
        // and item 0 is picked.
        f.etId.setText("401234567")
        waitFor("the profile list") { (dialog() as? android.app.AlertDialog)?.isShowing == true }
        shadowOf(dialog() as android.app.AlertDialog).clickOnItem(0)
        idle()
        // The profile label fills one full-name field; on save it is split into name, father_name
        // and family_name, as the asserts below check.
        assertEquals("محمد أحمد خليل", f.etFullName.text.toString())
        assertEquals("45", f.etAge.text.toString())
        assertTrue(shows("⚠️ مريض موجود في النظام"))
        assertTrue(shows("بنسلين"))
        f.eqRows[0].first.setText("أكسجين"); f.eqRows[0].second.setText("50")
        allViews(screen()).filterIsInstance<android.widget.RadioButton>().first { it.text == "تأمين خاص" }.performClick()
        select(f.spInsCompany, "ترست للتأمين")

        save()
        val body = awaitHit("POST", "api/mobile/patients").json()
        assertEquals("private", body["insurance_type"].asString)
        assertEquals("ترست للتأمين", body["insurance_company"].asString)
        assertEquals("محمد", body["name"].asString)
        assertEquals("أحمد", body["father_name"].asString)
        assertEquals("خليل", body["family_name"].asString)
        assertEquals(350.0, body["price"].asDouble, 0.0)
        assertEquals("مستشفى رفيديا", body["transfer_to"].asString)
        assertEquals("بنسلين", body["allergy"].asString)
        assertEquals("أكسجين", body["equipment"].asJsonArray[0].asJsonObject["name"].asString)
        // The claim page opens for id 7, taken from the POST answer.
        waitFor("the claim page") { webPath() == "/claim/new/7" }
        assertEquals("✅ تم الحفظ", ShadowToast.getTextOfLatestToast())

        // Back to a rebuilt form: the next case carries none of the first case's equipment.
        back()
        waitFor("the rebuilt form") { (fragment() as? NewPatientFragment)?.eqRows?.lastOrNull()?.first?.isShown == true }
        form().etFullName.setText("سامر")
        // Cleared so awaitHit sees only the second save's POST and not the first one.
        hits.clear()
        save()
        // The rebuilt form sends an empty equipment array although the first case had a row
        // filled.
        assertEquals(0, awaitHit("POST", "api/mobile/patients").json()["equipment"].asJsonArray.size())
    }

    /** J11: tabs, period, sort and search reach the list request; edit opens the filled form; delete reloads. */
    @Test fun caseList_filtersEditAndDelete() {
        start()
        open(Screen.PATIENTS)
        waitFor("the list") { shows("محمد أحمد خليل") }
        // Each tap reloads the list; the following waits let the new labels appear before the next
        // tap.
        tap("دين"); assertEquals("debt", awaitHit("GET", "api/mobile/patients/list").url.queryParameter("tab"))
        waitFor("reload") { shows("اليوم") }
        tap("اليوم"); waitFor("period") { hit("GET", "api/mobile/patients/list")!!.url.queryParameter("period") == "today" }
        waitFor("reload") { shows("الأقدم") }
        tap("الأقدم"); waitFor("sort") { hit("GET", "api/mobile/patients/list")!!.url.queryParameter("sort") == "old" }
        waitFor("reload") { shows("ابحث") || allViews(screen()).any { it is EditText } }
        // An older search that answers last does not replace the newer search's list.
        val older = java.util.concurrent.CountDownLatch(1)
        // Holds the reply to the q=05 search for up to five seconds and renames the case in it, so
        // an older reply applied late would show its marker name.
        answer = { h -> if (h.url.queryParameter("q") == "05") { older.await(5, java.util.concurrent.TimeUnit.SECONDS); 200 to list.replace("محمد أحمد خليل", "حالة قديمة") } else null }
        allViews(screen()).filterIsInstance<EditText>().first().setText("05")
        waitFor("older search") { hit("GET", "api/mobile/patients/list")!!.url.queryParameter("q") == "05" }
        allViews(screen()).filterIsInstance<EditText>().first().setText("0599")
        idle(600)
        waitFor("search") { hit("GET", "api/mobile/patients/list")!!.url.queryParameter("q") == "0599" }
        val last = hit("GET", "api/mobile/patients/list")!!.url
        // The newest request keeps all three earlier choices: debt, today and old.
        assertEquals(listOf("debt", "today", "old"), listOf("tab", "period", "sort").map { last.queryParameter(it) })
        // Releases the held reply, then pumps the main looper and sleeps ten times so a late
        // result has time to be applied, if it ever is.
        older.countDown(); repeat(10) { idle(100); Thread.sleep(100) }
        assertFalse(shows("حالة قديمة"))

        waitFor("the card") { shows("✏️ تعديل") }
        tap("✏️ تعديل")
        waitFor("the edit form") { (fragment() as? NewPatientFragment)?.let { it.view != null && it.eqRows.isNotEmpty() } == true }
        assertEquals("محمد أحمد خليل", form().etFullName.text.toString())
        // The to city comes from the fixture case 7 loaded for editing.
        assertEquals("نابلس", form().spToCity.selectedItem.toString())
        form().etAge.setText("46")
        save()
        // An edit is a PUT to the case path, and the existing equipment row is sent again with it.
        val put = awaitHit("PUT", "api/mobile/patients/7").json()
        assertEquals(46, put["age"].asInt)
        assertEquals("أكسجين", put["equipment"].asJsonArray[0].asJsonObject["name"].asString)
        waitFor("back on the list") { fragment() is PatientsFragment && shows("🗑") }
        assertEquals("✅ تم التعديل", ShadowToast.getTextOfLatestToast())

        // Cleared so the reload awaited after the delete cannot be an earlier list request.
        hits.clear()
        tap("🗑"); press()
        awaitHit("DELETE", "api/mobile/patients/7/delete")
        awaitHit("GET", "api/mobile/patients/list")
        assertEquals("✅ تم حذف الحالة", ShadowToast.getTextOfLatestToast())
    }

    /** J12: the detail opens from the list; equipment is added and removed; ePCR page; delete asks the server. */
    @Test fun caseDetail_equipmentPagesAndDelete() {
        // Admin session, so the start does not land on the form.
        start(admin = true)
        open(Screen.PATIENTS)
        waitFor("the list") { shows("محمد أحمد خليل") }
        tap("محمد أحمد خليل")
        waitFor("the detail") { fragment() is PatientDetailFragment && shows("نابلس") }
        assertTrue(shows("🔴 حرج — فوري"))
        assertTrue(shows("⚠️ نواقص التوثيق: المآل"))

        tap("+ إضافة")
        val d = dialog()!!
        // Destructures the first two EditTexts in the dialog as name then price; this fails if the
        // dialog has fewer.
        val (name, price) = allViews(d.window!!.decorView).filterIsInstance<EditText>()
        name.setText("جبيرة"); price.setText("40")
        press()
        val add = awaitHit("POST", "api/mobile/patients/7/equipment").json()["items"].asJsonArray[0].asJsonObject
        assertEquals("جبيرة", add["name"].asString)
        assertEquals(40.0, add["price"].asDouble, 0.0)

        // The leading space is part of the remove button's label; removing deletes by equipment id
        // 3 from the fixture.
        tap(" ✕")
        awaitHit("DELETE", "api/mobile/equipment/3")

        tap("🩺 السجل الطبي")
        waitFor("the ePCR page") { webPath() == "/patient/7/epcr" }
        // System back from the ePCR WebView must return to the same detail screen.
        main.onBackPressedDispatcher.onBackPressed(); idle()
        waitFor("the detail again") { fragment() is PatientDetailFragment && shows("نابلس") }

        // The detail's own delete button, confirmed through its dialog before the DELETE is sent.
        screen().findViewById<View>(R.id.btnDelete).performClick(); idle()
        press()
        awaitHit("DELETE", "api/mobile/patients/7/delete")
        assertEquals("تم الحذف ✓", ShadowToast.getTextOfLatestToast())
    }

    /** J13: records search, the record card, and a medical edit that replaces instead of merging. */
    @Test fun medicalRecord_searchOpenAndReplace() {
        start()
        open(Screen.PROFILES)
        waitFor("the records") { shows("محمد أحمد خليل") }
        // The empty hint picks the first shown EditText, which is the records search box.
        field("").setText("4012")
        waitFor("the search") { hits.any { it.path.startsWith("api/mobile/profiles") && it.url.queryParameter("q") == "4012" } }
        tap("محمد أحمد خليل")
        waitFor("the record") { shows("✏️ تعديل التاريخ الطبي") }
        assertTrue(shows("بنسلين"))
        tap("✏️ تعديل التاريخ الطبي")
        val d = dialog()!!
        val fields = allViews(d.window!!.decorView).filterIsInstance<EditText>()
        // The surrounding spaces are trimmed in the PUT, as the allergies assert shows.
        fields[0].setText(" لاتكس ")
        // The dialog's single checkbox switches the mode to replace; chronic_diseases still
        // carries the profile's existing value.
        allViews(d.window!!.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        press()
        val put = awaitHit("PUT", "api/mobile/profiles/5/medical").json()
        assertEquals("لاتكس", put["allergies"].asString)
        assertEquals("diabetes", put["chronic_diseases"].asString)
        assertEquals("replace", put["mode"].asString)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "تم الحفظ ✅" }
    }

    /** J14: the bridge list and its details; a new form needs driver and patient, then is sent. */
    @Test fun bridgeForms_listDetailsAndNewForm() {
        start()
        open(Screen.BRIDGE)
        waitFor("the list") { shows("سارة علي") }
        tap("سارة علي")
        // All dialog texts are joined so the failure message prints the whole detail.
        val details = texts(dialog()!!.window!!.decorView).joinToString("\n")
        assertTrue(details, "النوع: إخراج" in details && "السائق: خالد سعيد" in details && "رقم الهوية: 402000111" in details)
        press()

        screen().findViewById<View>(R.id.btnAdd).performClick(); idle()
        // Only the driver is filled, so the first save is refused with a toast and sends nothing.
        field("اسم السائق").setText("يوسف")
        save()
        assertEquals("أدخل بيانات السائق والمريض", ShadowToast.getTextOfLatestToast())
        assertNull(hit("POST", "api/mobile/bridge"))
        field("اسم المريض").setText("ليلى")
        field("رقم السيارة").setText("ر-102")
        save()
        val body = awaitHit("POST", "api/mobile/bridge").json()
        assertEquals("يوسف", body["driver_name"].asString)
        assertEquals("ليلى", body["patient_name"].asString)
        // The form type is never set by the test, so this checks the form's default.
        assertEquals("إدخال", body["form_type"].asString)
        waitFor("back on the list") { fragment() !is com.mimetia.sos.ui.screens.BridgeFormFragment }
        assertEquals("✅ تم الحفظ", ShadowToast.getTextOfLatestToast())
    }

    /** J41: a case saved offline waits on the device; when the network returns MainActivity uploads it and shows the badge. */
    @Test fun offlineCaseIsUploadedWhenTheNetworkReturns() {
        // An empty database the test reads directly to count the queue and the saved case.
        val db = freshDb(ApplicationProvider.getApplicationContext())
        start(online = false)
        formReady()
        val f = form()
        f.etFullName.setText("حالة بدون اتصال")
        f.etAge.setText("30")
        f.etPrice.setText("100")
        save()
        // The offline save is held as one queue entry, and no POST is made.
        waitFor("the queue") { runBlocking { db.syncQueueDao().count() } == 1 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("💾 تم الحفظ محلياً"))
        assertNull(hit("POST", "api/mobile/patients"))

        // Bringing the network back is the only trigger here; the upload follows with no further
        // action.
        hostNetwork(true)
        val up = awaitHit("POST", "api/mobile/patients").json()
        // Only the first word goes as name, because the full name is split into parts on save.
        assertEquals("حالة بدون اتصال".split(" ")[0], up["name"].asString)
        assertEquals("30", up["age"].asString)
        waitFor("the queue to empty") { runBlocking { db.syncQueueDao().count() } == 0 }
        waitFor("the done badge") { badge().text.toString() == "✅ تمت المزامنة" && badge().visibility == View.VISIBLE }
        // The local row gains serverId 7 from the POST answer; getByDate takes a LIKE-style
        // pattern for today.
        assertEquals(7, runBlocking { db.patientDao().getByDate("$today%") }.single().serverId)

        // Dropping the network again switches the same badge to the offline text.
        hostNetwork(false); idle()
        assertEquals("⚠️ أنت أوف لاين", badge().text.toString())
    }

    // ── rules, branches and error paths ─────────────────────────────────────

    /** The form's save rules: the name is required; bad numbers go as null, a bad price as 0; blank equipment rows are dropped; a refusal opens the ePCR page; a server error keeps the form. */
    @Test fun newCaseSaveRules() {
        start()
        formReady()
        val f = form()
        // Empty name: a toast and no request.
        save()
        assertEquals("⚠️ أدخل اسم المريض", ShadowToast.getTextOfLatestToast())
        assertNull(hit("POST", "api/mobile/patients"))

        // Every POST to the patients path gets 500, so the save fails and the form must stay open.
        answer = { h -> if (h.method == "POST" && h.path == "api/mobile/patients") 500 to "{}" else null }
        f.etFullName.setText("سامر")
        // An age of 3.5 is sent as null and a price of abc as 0.
        f.etAge.setText("3.5"); f.etPrice.setText("abc")
        // A row with a blank name is dropped even though its price is set.
        f.eqRows[0].first.setText("  "); f.eqRows[0].second.setText("20")
        save()
        val body = awaitHit("POST", "api/mobile/patients").json()
        assertTrue(body["age"]?.isJsonNull ?: true)
        // A one-word name leaves father_name absent or null.
        assertTrue(body["father_name"]?.isJsonNull ?: true)
        assertEquals(0.0, body["price"].asDouble, 0.0)
        assertEquals(0, body["equipment"].asJsonArray.size())
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == "❌ خطأ في الحفظ" }
        assertTrue(fragment() is NewPatientFragment)

        // Back to base replies so the next save succeeds.
        answer = { null }
        // The disposition spinner is the one whose items include the refusal entry.
        val dispo = allViews(screen()).filterIsInstance<Spinner>().first { sp ->
            (0 until sp.adapter.count).any { sp.adapter.getItem(it).toString().contains("رفض") } }
        select(dispo, (0 until dispo.adapter.count).map { dispo.adapter.getItem(it).toString() }.first { "رفض" in it })
        hits.clear()
        save()
        // A refused disposition opens the ePCR page instead of the claim page.
        assertEquals("refused", awaitHit("POST", "api/mobile/patients").json()["disposition"].asString)
        waitFor("the ePCR page") { webPath() == "/patient/7/epcr" }
    }

    /** Without a connection an edit is refused, and the list falls back to today's cases kept on the device. */
    @Test fun offlineEditIsRefusedAndListShowsTodaysLocalCases() {
        val db = freshDb(ApplicationProvider.getApplicationContext())
        // Three local rows: today's synced case with serverId 7, today's pending case, and an
        // older synced case that must not appear.
        runBlocking {
            db.patientDao().insert(PatientEntity(serverId = 7, name = "محمد", familyName = "خليل", fromCity = "رام الله", toCity = "نابلس",
                price = 350.0, createdAt = "${today}T10:00:00", syncStatus = "synced"))
            db.patientDao().insert(PatientEntity(name = "سارة", createdAt = "${today}T11:00:00", syncStatus = "pending"))
            db.patientDao().insert(PatientEntity(name = "قديمة", createdAt = "2020-01-01T11:00:00", syncStatus = "synced"))
        }
        start()
        open(Screen.PATIENTS)
        waitFor("the card") { shows("✏️ تعديل") }
        tap("✏️ تعديل")
        waitFor("the edit form") { (fragment() as? NewPatientFragment)?.let { it.view != null && it.eqRows.isNotEmpty() } == true }
        // The network drops only after the form has loaded, so the refusal comes from the save
        // itself.
        hostNetwork(false); idle()
        save()
        assertEquals("⚠️ لا يمكن التعديل بدون اتصال", ShadowToast.getTextOfLatestToast())
        assertTrue(fragment() is NewPatientFragment)
        assertNull(hit("PUT", "api/mobile/patients/7"))

        // Status 0 with an empty body for the list request, after which the screen is expected to
        // show the device's cases.
        answer = { h -> if (h.path.startsWith("api/mobile/patients/list")) 0 to "" else null }
        open(Screen.PATIENTS)
        waitFor("the device list") { shows("📴 بدون اتصال") }
        // The local card joins name and family name; the pending row shows its waiting mark, and
        // the old row is left out.
        assertTrue(shows("محمد خليل")); assertTrue(shows("⏳ بانتظار المزامنة")); assertFalse(shows("قديمة"))
        assertTrue(shows("⏳ 1 حالة محفوظة على الجهاز بانتظار المزامنة"))
    }

    /** Leaving the form while it still loads (the expired-mode first screen) must not bring the app down. */
    @Test fun leavingTheFormWhileItLoadsDoesNotCrash() {
        // Uncaught exceptions on the test thread are collected rather than thrown, and the old
        // handler is restored in finally.
        val crashes = CopyOnWriteArrayList<Throwable>()
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // Delays the cities reply by 1500 ms so it arrives after the screen switch below.
            answer = { h -> if (h.path.startsWith("api/mobile/price-rules/cities")) { Thread.sleep(1500); null } else null }
            start()
            // The cities answer lands while the switch to another screen is already under way.
            main.findViewById<ViewGroup>(R.id.navDrawer).findViewWithTag<View>(Screen.BRIDGE).performClick()
            // 1800 ms covers the 1500 ms delay, so the late reply has landed before the checks.
            Thread.sleep(1800)
            waitFor("the bridge list") { shows("سارة علي") }
            idle(1000)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally { thread.uncaughtExceptionHandler = before }
    }

    /** A refused delete on the list keeps the list and tells the code. */
    @Test fun refusedDeleteShowsTheCode() {
        start()
        // Every DELETE is refused with 403.
        answer = { h -> if (h.method == "DELETE") 403 to """{"ok":false}""" else null }
        open(Screen.PATIENTS)
        waitFor("the card") { shows("🗑") }
        hits.clear()
        tap("🗑"); press()
        awaitHit("DELETE", "api/mobile/patients/7/delete")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "❌ تعذّر الحذف (403)" }
        // No list reload follows a refused delete.
        assertNull(hit("GET", "api/mobile/patients/list"))
    }
}
