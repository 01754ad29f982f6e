/*
 * Drives MainActivity's invoice, invoice-detail, claim, promissory and accounting screens under
 * Robolectric, against the MockCentre server. base() keeps patient 7's state in three shared
 * stores: pays, equip and proms. A POST, PUT or DELETE therefore changes what the next GET of the
 * patient or the note list returns, and the screens' reloaded totals follow. Each test calls
 * start() first. It installs the crash catcher, sets the network, opens the activity on a saved
 * session and dismisses the first dialog. The @After check noCrash then fails the test if any
 * exception reached the handler.
 */
package com.mimetia.sos.jobs

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.EditText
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
import com.mimetia.sos.ui.screens.AccountingFragment
import com.mimetia.sos.ui.screens.InvoiceDetailFragment
import com.mimetia.sos.ui.screens.InvoicesFragment
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.PromissoriesFragment
import com.mimetia.sos.ui.screens.PromissoryDetailFragment
import com.mimetia.sos.ui.screens.PromissoryFormFragment
import com.mimetia.sos.ui.screens.Screen
import com.mimetia.sos.ui.screens.WebPageFragment
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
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

/**
 * Invoices, invoice detail, claim pages, promissory notes and per-patient accounting (J15–J19)
 * through MainActivity's screens, against a MockWebServer playing the centre. Patient 7 keeps its
 * payments here, so each reload shows the sums the server would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class InvoiceJobsTest : MockCentre() {

    /**
     * Payment objects for patient 7, written from MockWebServer's dispatch threads. POST
     * payments/7 appends one, PUT rewrites the amount of index 0 and DELETE removes index 0,
     * whatever id the path names.
     */
    private val pays = CopyOnWriteArrayList<String>()
    /**
     * Starts with one item priced 50, id 3. Any equipment DELETE empties it, so the next
     * patient7() lists no equipment.
     */
    @Volatile private var equip = """[{"id":3,"name":"أكسجين","price":50}]"""
    /**
     * Starts with pending note 1. POST promissory inserts note 2 at the front, so note 1 stays
     * last, where the status route replaces it.
     */
    private val proms = CopyOnWriteArrayList(listOf(prom(1, "pending")))

    /** What reached the main thread's uncaught-exception handler (on a device: the app closes). */
    private val crashes = CopyOnWriteArrayList<Throwable>()

    /**
     * Runs after each test; crashes can only fill once start() has installed the handler.
     */
    @After fun noCrash() = assertTrue("crashed: $crashes", crashes.isEmpty())

    /**
     * Rebuilt on every call so the JSON carries the current equip and pays. Price 300 plus the 50
     * of equipment gives the 350 the detail shows; after the equipment is deleted it shows 300.
     */
    private fun patient7() = """{"id":7,"name":"محمد","father_name":"أحمد","family_name":"خليل","price":300,"payment_type":"debt",
        "from_city":"رام الله","to_city":"نابلس","receipt_number":"1001","created_at":"2026-01-05 10:00:00","created_by_name":"أحمد يوسف",
        "equipment":$equip,"payments":[${pays.joinToString(",")}]}"""
    /**
     * A note for patient 7 with amount 350; only the id and status vary.
     */
    private fun prom(id: Int, status: String) = """{"id":$id,"patient_id":7,"p_name":"محمد أحمد خليل","amount":350,"status":"$status",
        "invoice_number":"1001","service_date":"2026-01-05","created_at":"2026-01-05 10:00:00"}"""
    /**
     * Fixed whatever the stores hold, so list totals never move: due 550 = 350 + 200, remaining
     * 450 = 250 + 200. Only item 8 carries the claim fields.
     */
    private val invoices = """{"summary":{"count":2,"due":550,"paid":100,"remaining":450},"counts":{"all":2,"debt":1,"insurance":1},
        "items":[{"id":7,"receipt":"1001","name":"محمد أحمد خليل","payment_type":"debt","due":350,"paid":100,"remaining":250,"state":"due",
        "pct":28,"from_city":"رام الله","to_city":"نابلس","created_at":"2026-01-05 10:00","creator":"أحمد يوسف"},
        {"id":8,"receipt":"1002","name":"ليلى محمود","payment_type":"insurance","due":200,"paid":0,"remaining":200,"state":"due","pct":0,
        "claim_company":"ترست للتأمين","claim_status":"قيد الإعداد"}]}"""

    /** A small memory of patient 7's payments and the notes, beside what MainActivity's start asks for. */
    override fun base(h: Hit): String = when {
        // The when takes the first matching branch, so the order below matters where prefixes
        // overlap.
        h.path.startsWith("api/mobile/price-rules/cities") -> """{"ok":true,"cities":["رام الله","نابلس"]}"""
        h.path.startsWith("api/mobile/insurance-companies") -> "[]"
        // Print loads this route; J16 and J18 wait for a GET of it after tapping print.
        h.path.startsWith("api/mobile/settings") -> """{"center_ar":"مركز إسعاف رام الله","phone":"022951234","bank_info":"بنك فلسطين"}"""
        h.path.startsWith("api/mobile/invoices") -> invoices
        // Limited to GET because POST patients/7/equipment and DELETE patients/7/delete share this
        // prefix; they fall through to super.base's ok:true.
        h.method == "GET" && h.path.startsWith("api/mobile/patients/7") -> patient7()
        // The "?" restricts this branch to list queries, which the promissory patient picker and
        // the 404 fallback use.
        h.path.startsWith("api/mobile/patients?") -> """{"patients":[${patient7()}],"total":1,"pages":1}"""
        // The only source of report_number R-9, which J18 expects in the posted note.
        h.path.startsWith("api/patient-info/7") -> """{"id":7,"receipt_number":"1001","report_number":"R-9","phone":"0599111222",
            "from_city":"رام الله","to_city":"نابلس","price":350}"""
        // Copies amount and method as raw JSON elements from the request body, so a string method
        // keeps its quotes. The new id is size + 1: the first payment gets 1.
        h.path == "api/mobile/payments/7" -> { pays += """{"id":${pays.size + 1},"amount":${h.json()["amount"]},"method":${h.json()["method"]},
            "created_at":"2026-01-05 11:00:00"}"""; """{"ok":true}""" }
        // Edits the first stored payment's amount with a regex, which is the payment J19 edits.
        h.method == "PUT" && h.path.startsWith("api/mobile/payment/") -> { pays[0] = pays[0].replace(Regex("\"amount\":[0-9.]+"),
            "\"amount\":${h.json()["amount"]}"); """{"ok":true}""" }
        h.method == "DELETE" && h.path.startsWith("api/mobile/equipment/") -> { equip = "[]"; """{"ok":true}""" }
        h.method == "DELETE" && h.path.startsWith("api/mobile/payment/") -> { pays.removeAt(0); """{"ok":true}""" }
        h.method == "POST" && h.path == "api/mobile/promissory" -> { proms.add(0, prom(2, "pending")); """{"ok":true,"id":2}""" }
        // Matches paths such as promissory/1/status. It sits after the exact POST and before the
        // list branch, which shares the prefix.
        h.path.startsWith("api/mobile/promissory/") -> { proms[proms.size - 1] = prom(1, "paid"); """{"ok":true}""" }
        h.path.startsWith("api/mobile/promissory") -> "[${proms.joinToString(",")}]"
        else -> super.base(h)
    }

    // ── helpers ─────────────────────────────────────────────────────────────
    /** Starts MainActivity with a saved session: staff of an expired centre (invoices stay open to them), or an admin. */
    private fun start(admin: Boolean = false, canDelete: Boolean = true, online: Boolean = true) {
        // Applied before the activity starts, so its first loads already see this network state.
        hostNetwork(online)
        // Under Robolectric the test thread runs the main looper, so main-thread exceptions are
        // recorded here for noCrash.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // Staff sessions start with the subscription expired; admins start unexpired and always
        // have delete rights.
        startMain(if (admin) User(id = 1, username = "boss", fullName = "سامي خليل", role = "admin", canDelete = true)
                  else User(id = 2, username = "medic", fullName = "أحمد يوسف", canDelete = canDelete), expired = !admin)
        // Safe call, since a start may show no dialog.
        ShadowDialog.getLatestDialog()?.dismiss()   // the expired-mode notice
    }

    /**
     * Reified so the timeout message names the expected fragment class. It waits until the
     * container holds a T whose view exists.
     */
    private inline fun <reified T> await() = waitFor(T::class.java.simpleName) { fragment() is T && fragment()!!.view != null }

    private fun see(text: String) = waitFor("'$text'") { shows(text) }

    /** Taps the [nth] shown view whose text holds [text], through its nearest clickable ancestor. */
    private fun tap(text: String, nth: Int = 0, exact: Boolean = false, v: View = screen()) {
        texts(v)
        // EditTexts are skipped so typed values never match. nth counts matches in allViews order.
        // exact compares the whole text: tap("₪", exact = true) misses "550 ₪".
        var t: View? = allViews(v).filter { it.isShown && it is TextView && it !is EditText &&
            (if (exact) text == it.text.toString() else text in it.text.toString()) }.getOrNull(nth)
            ?: throw AssertionError("no '$text' in ${texts(v)}")
        // Climbs to the nearest ancestor with a click listener. If none exists t ends null and the
        // !! below throws.
        while (t != null && !t.hasOnClickListeners()) t = t.parent as? View
        t!!.performClick()
        idle()
    }

    private fun fields(v: View = screen()) = allViews(v).filterIsInstance<EditText>().filter { it.isShown }
    /**
     * A null hint counts as empty. first() throws when no shown field's hint holds the text.
     */
    private fun field(hint: String, v: View = screen()) = fields(v).first { hint in (it.hint ?: "").toString() }

    /**
     * Throws if no dialog has been shown and fails if the latest one is closed.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()!!.also { assertTrue(it.isShowing) }
    /**
     * Platform and AppCompat AlertDialog are unrelated classes, so each needs its own getButton
     * branch.
     */
    private fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        when (val d = dialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            else -> fail("no dialog open")
        }
        idle()
    }

    /**
     * Returns null when no WebView exists or nothing was loaded. Otherwise it returns the "next"
     * query value, the site path the page was opened for.
     */
    private fun webPath(): String? {
        val wv = allViews(screen()).filterIsInstance<WebView>().firstOrNull() ?: return null
        return android.net.Uri.parse(shadowOf(wv).lastLoadedUrl ?: return null).getQueryParameter("next")
    }


    // ── one test per job ────────────────────────────────────────────────────

    /** J15: expired-mode staff open the invoices; summary, cards and the filters reach the server. */
    @Test fun invoicesList_showsSummaryAndCardsAndSendsFilters() {
        start()
        open(Screen.INVOICES)
        see("ليلى محمود")
        // Checks the summary sums, the debt count, item 7's remaining and pct, and item 8's claim
        // line, all from the invoices fixture.
        listOf("550 ₪", "450 ₪", "دين  1", "متبقي 250 ₪", "28%", "🛡 ترست للتأمين · قيد الإعداد").forEach { assertTrue(it, shows(it)) }
        // After clearing, hit() sees only requests sent by the filter taps.
        hits.clear()
        tap("دين  1"); tap("مسددة"); tap("اليوم")
        // Waits for the last tap's period=today. The same URL must still carry type and status, so
        // all three filters travel together.
        waitFor("period") { hit("GET", "api/mobile/invoices")?.url?.queryParameter("period") == "today" }
        val url = hit("GET", "api/mobile/invoices")!!.url
        assertEquals("debt", url.queryParameter("type")); assertEquals("settled", url.queryParameter("status"))
        field("ابحث").setText("ليلى")
        // After 300 ms the latest request must still hold no non-empty q. The waitFor below then
        // allows the full wait.
        idle(300); assertNull(hits.lastOrNull()?.url?.queryParameter("q")?.takeIf { it.isNotEmpty() })   // debounced
        waitFor("search") { hit("GET", "api/mobile/invoices")?.url?.queryParameter("q") == "ليلى" }
    }

    /** J16: equipment and payments change the invoice's totals; print, promissory, report and edit open. */
    @Test fun invoiceDetail_addsEquipmentAndPaymentsAndOpensItsPages() {
        start()
        open(Screen.INVOICES)
        see("ليلى محمود"); tap("الفاتورة")
        // 300 + 50 = 350.
        await<InvoiceDetailFragment>(); see("350 شيكل ₪")
        assertTrue(shows("رقم السند: 1001") && shows("مركز إسعاف رام الله") && shows("إجمالي الأجهزة: 50 ₪"))

        // Dialog fields in order: name, then price.
        tap("إضافة معدة"); fields(dialog().window!!.decorView).let { it[0].setText("جبيرة"); it[1].setText("40") }; press()
        val eq = awaitHit("POST", "api/mobile/patients/7/equipment").json()["items"].asJsonArray[0].asJsonObject
        assertEquals("جبيرة", eq["name"].asString); assertEquals(40.0, eq["price"].asDouble, 0.0)
        // Deleting equipment 3 empties equip, so the reload totals 300.
        tap("✕"); awaitHit("DELETE", "api/mobile/equipment/3")
        see("300 شيكل ₪"); assertFalse(shows("أكسجين"))   // the emptied equipment card goes

        tap("إضافة دفعة"); fields(dialog().window!!.decorView)[0].setText("100"); press()
        val pay = awaitHit("POST", "api/mobile/payments/7").json()
        assertEquals(100.0, pay["amount"].asDouble, 0.0); assertEquals("نقد", pay["method"].asString)
        // Total 300 minus the 100 paid leaves 200.
        see("مدفوع: 100 ₪ — متبقي: 200 ₪")
        // A further 200 makes paid equal the 300 total, so the invoice counts as settled.
        tap("إضافة دفعة"); fields(dialog().window!!.decorView)[0].setText("200"); press()
        waitFor("settled") { !shows("+ إضافة دفعة") }
        assertFalse(shows("متبقي"))   // a settled invoice drops the paid/remaining line

        hits.clear(); tap("طباعة"); awaitHit("GET", "api/mobile/settings")
        // The system back from the note form must return to the same invoice detail.
        tap("كمبيالة"); await<PromissoryFormFragment>(); main.onBackPressedDispatcher.onBackPressed(); await<InvoiceDetailFragment>()
        tap("التقرير الطبي"); await<WebPageFragment>(); assertEquals("/patient/7/report", webPath())
        main.onBackPressedDispatcher.onBackPressed(); await<InvoiceDetailFragment>()
        tap("تعديل"); waitFor("edit form") { main.findViewById<TextView>(R.id.tvTitle).text == "تعديل مريض" }
    }

    /** J17: the card's finance button opens the claim page; reaching the invoice page returns to the invoice. */
    @Test fun claimPage_fromInvoiceCard_returnsToTheInvoiceWhenDone() {
        start()
        open(Screen.INVOICES)
        see("ليلى محمود"); tap("المالية")
        await<WebPageFragment>()
        assertEquals("/claim/new/7", webPath())
        val wv = allViews(screen()).filterIsInstance<WebView>().first()
        // Simulates the claim page moving to patient 7's invoice URL by calling the shadow
        // WebView's client directly.
        shadowOf(wv).webViewClient.onPageStarted(wv, server.url("/center/4/invoice/7").toString(), null)
        idle(); await<InvoiceDetailFragment>(); see("رقم السند: 1001")
    }

    /** J18: a note for a chosen patient is prefilled and posted; its detail marks it paid and prints. */
    @Test fun promissory_newForPatient_thenMarkedPaidAndPrinted() {
        start()
        open(Screen.PROMISSORIES)
        await<PromissoriesFragment>(); see("معلق")
        // The add button opens a patient picker fed by the patients? route, which lists patient 7
        // only.
        screen().findViewById<View>(R.id.btnAdd).performClick(); idle(300)
        val picker = dialog() as androidx.appcompat.app.AlertDialog
        waitFor("picker") { picker.listView.adapter.count == 1 }
        val locale = java.util.Locale.getDefault()
        // Changed only around the pick and restored in finally, so the locale does not leak into
        // later tests.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-PS"))   // a phone set to Arabic
        try {
            picker.listView.performItemClick(picker.listView.adapter.getView(0, null, picker.listView), 0, 0); idle()
            await<PromissoryFormFragment>()
        } finally { java.util.Locale.setDefault(locale) }
        waitFor("prefill") { field("اسم المريض").text.toString() == "محمد أحمد خليل" }
        assertEquals("350", field("المبلغ").text.toString())
        field("اسم الكفيل").setText("أحمد خليل")
        screen().findViewById<View>(R.id.btnSave).performClick()
        val body = awaitHit("POST", "api/mobile/promissory").json()
        // R-9 comes only from patient-info, so the form must have loaded it.
        assertEquals(7, body["patient_id"].asInt); assertEquals("R-9", body["report_number"].asString)
        assertEquals("أحمد خليل", body["g_name"].asString); assertEquals(350.0, body["amount"].asDouble, 0.0)
        // Only the yyyy-MM-dd shape is checked, not the date itself.
        assertTrue(body["service_date"].asString.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        // Note 2 is now listed alongside note 1, both pending.
        await<PromissoriesFragment>(); waitFor("two notes") { texts(screen()).count { it == "معلق" } == 2 }

        // nth 1 opens the second matching row, note 1, because the new note 2 is listed first.
        tap("محمد أحمد خليل", 1); await<PromissoryDetailFragment>(); see("تسجيل التسديد")
        hits.clear(); tap("طباعة الكمبيالة"); awaitHit("GET", "api/mobile/settings")
        tap("تسجيل التسديد"); fields(dialog().window!!.decorView)[0].setText("V-12"); press()
        // The status route marks note 1 paid, so the list reload shows it settled.
        val st = awaitHit("POST", "api/mobile/promissory/1/status").json()
        assertEquals("paid", st["status"].asString); assertEquals("V-12", st["receipt_number"].asString)
        await<PromissoriesFragment>(); see("مسدد ✓")
    }

    /** J19: from the invoices ₪ button: pay (comma decimal), edit and delete a payment, open its receipt, waive the rest. */
    @Test fun patientAccounting_paysEditsDeletesAndWaives() {
        start()
        open(Screen.INVOICES)
        see("ليلى محمود"); tap("₪", exact = true)
        await<AccountingFragment>(); see("350 ₪")
        // While the payment is on its way the save button takes no second tap.
        val held = java.util.concurrent.CountDownLatch(1)
        // The hit is recorded before answer runs, so awaitHit returns while the response is held.
        // Returning null then falls back to base.
        answer = { h -> if (h.path == "api/mobile/payments/7") held.await(5, java.util.concurrent.TimeUnit.SECONDS); null }
        fields()[0].setText("12,5"); tap("حفظ")
        awaitHit("POST", "api/mobile/payments/7")
        // The save button must be disabled while the request is held; countDown releases the
        // server.
        assertFalse(allViews(screen()).first { it.isShown && it is TextView && it.text.toString() == "حفظ" }.isEnabled); held.countDown()
        // The comma entry "12,5" reaches the server as 12.5.
        assertEquals(12.5, awaitHit("POST", "api/mobile/payments/7").json()["amount"].asDouble, 0.0)
        // One payment listed; 350 minus 12.5 drives the remaining line.
        see("📋 سجل الدفعات (1)"); see("337 ₪")
        // The PUT sets payment 1 to 50, so 350 − 50 = 300 remains.
        tap("✏️ تعديل"); fields(dialog().window!!.decorView)[0].setText("50"); press()
        assertEquals(50.0, awaitHit("PUT", "api/mobile/payment/1").json()["amount"].asDouble, 0.0)
        see("300 ₪")
        tap("🖨 سند قبض"); await<WebPageFragment>(); assertEquals("/payment/1/receipt", webPath())
        main.onBackPressedDispatcher.onBackPressed(); await<AccountingFragment>(); see("سجل الدفعات (1)")
        tap("🗑 حذف"); press()
        // DELETE removes pays[0], leaving no payments.
        awaitHit("DELETE", "api/mobile/payment/1"); see("لا توجد دفعات")
        // The second match is taken, since the first view holding that text is not the waive
        // action.
        tap("إعفاء", 1)
        val w = awaitHit("POST", "api/mobile/payments/7").json()
        // Waiving posts the whole remaining 350 as a payment with method waive. base stores it,
        // and the reload shows the invoice settled.
        assertEquals("waive", w["method"].asString); assertEquals(350.0, w["amount"].asDouble, 0.0)
        see("✅ مسدد")
    }

    // ── rules, branches and refusals ────────────────────────────────────────

    /** J15: a server without the invoices route lists patients instead; an unreachable one shows the saved copy. */
    @Test fun invoices_fallBackToPatientsOn404AndToTheSavedCopyOnFailure() {
        runBlocking {
            // A local patient absent from the server, so seeing it proves the saved copy is shown.
            freshDb(ApplicationProvider.getApplicationContext()).patientDao().insert(
                PatientEntity(serverId = 9, name = "سارة", familyName = "علي", paymentType = "free", createdAt = "2026-01-04 09:00:00"))
        }
        // A 404 on invoices makes the screen list patients instead, without the saved-copy notice.
        answer = { if (it.path.startsWith("api/mobile/invoices")) 404 to "{}" else null }
        start()
        open(Screen.INVOICES)
        see("محمد أحمد خليل"); assertFalse(shows("عرض النسخة المحفوظة"))
        // In that mode the filter travels as ptype on the patients request.
        tap("دين"); waitFor("ptype") { hit("GET", "api/mobile/patients")?.url?.queryParameter("ptype") == "debt" }
        idle(500)
        // A 500 instead of a 404 switches the screen to the local rows.
        answer = { if (it.path.startsWith("api/mobile/invoices")) 500 to "{}" else null }
        tap("الكل", 0)
        see("عرض النسخة المحفوظة على الجهاز"); see("سارة علي"); assertTrue(shows("مجاني"))
    }

    /** A bad amount is refused before any request; printing offline without saved settings says so. */
    @Test fun wrongAmountsAreRefused_andPrintNeedsSettings() {
        start()
        open(Screen.INVOICES); see("ليلى محمود"); tap("₪", exact = true); await<AccountingFragment>(); see("350 ₪")
        // Zero, text and empty each give the same toast, and none sends a request.
        for (bad in listOf("0", "abc", "")) {
            fields()[0].setText(bad); tap("حفظ")
            assertEquals("أدخل مبلغًا صحيحًا", toast())
        }
        assertNull(hit("POST", "api/mobile/payments/7"))

        runBlocking {
            // A local patient 7 priced 300, so the offline detail shows the local 300 rather than
            // the server's 350.
            freshDb(ApplicationProvider.getApplicationContext()).patientDao().insert(
                PatientEntity(serverId = 7, name = "محمد", price = 300.0, paymentType = "debt", createdAt = "2026-01-05 10:00:00"))
        }
        hostNetwork(false)
        main.openInvoiceDetail(7); await<InvoiceDetailFragment>(); see("300 شيكل ₪")
        tap("طباعة"); idle(200)
        assertEquals("📴 لا تتوفر إعدادات للطباعة", toast())
    }

    /**
     * Who may do what: deletes for admins (and ok:true), the promissory button for debts only, 403 and offline refusals;
     * leaving a deep stack through the drawer cancels the screens' loads without a crash.
     */
    @Test fun permissionsAndRefusals() {
        // Staff with delete rights withheld.
        start(canDelete = false)
        open(Screen.INVOICES); see("ليلى محمود"); tap("₪", exact = true); await<AccountingFragment>(); see("350 ₪")
        fields()[0].setText("10"); tap("حفظ"); see("سجل الدفعات (1)")
        // Without delete rights the payment keeps edit but loses delete.
        assertTrue(shows("✏️ تعديل")); assertFalse(shows("🗑 حذف"))
        main.openInvoiceDetail(7); await<InvoiceDetailFragment>(); see("350 شيكل ₪")
        // Patient 7 is a debt case, so the promissory button shows.
        assertTrue(shows("كمبيالة")); assertFalse(shows("حذف"))

        answer = { if (it.path.startsWith("api/mobile/promissory/")) 403 to """{"ok":false}""" else null }
        main.openPromissoryDetail(1); await<PromissoryDetailFragment>(); see("تسجيل التسديد")
        // Confirms with the receipt field left empty; the 403 must produce the permission toast.
        tap("تسجيل التسديد"); press()
        waitFor("403 toast") { toast() == "لا تملك صلاحية تسجيل التسديد" }
        hostNetwork(false); idle()
        // Offline, the drawer reopens notes from the saved copy; creating one still needs the
        // network.
        open(Screen.PROMISSORIES); await<PromissoriesFragment>(); see("معلق")   // the saved copy
        screen().findViewById<View>(R.id.btnAdd).performClick(); idle(200)
        assertEquals("يلزم اتصال لإنشاء كمبيالة", toast())
    }

    /** Deleting a whole case is an admin's; the server must answer ok:true before the screen leaves. */
    @Test fun invoiceDelete_isForAdminsAndNeedsOk() {
        // Set before start, so every DELETE gets status 200 with ok:false.
        answer = { if (it.method == "DELETE") 200 to """{"ok":false}""" else null }
        start(admin = true)
        open(Screen.INVOICES); see("ليلى محمود"); tap("الفاتورة")
        await<InvoiceDetailFragment>(); see("350 شيكل ₪")
        tap("حذف"); press()
        awaitHit("DELETE", "api/mobile/patients/7/delete")
        waitFor("refusal") { toast() == "❌ فشل الحذف — تأكد من صلاحية المدير" }
        // With ok:false the screen stays on the detail.
        assertTrue(fragment() is InvoiceDetailFragment)
        // null falls back to base, whose else branch answers ok:true, so the screen returns to the
        // list.
        answer = { null }
        tap("حذف"); press()
        await<InvoicesFragment>(); assertEquals("✅ تم حذف جميع بيانات المريض", toast())
    }
}
