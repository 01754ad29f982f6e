/*
 * Drives the finance screens of MainActivity under Robolectric against the mock centre inherited
 * from MockCentre. Each test assigns `answer`, a function from a recorded request's "METHOD path"
 * to a status and body, before calling `start()` with a saved user. It then navigates and checks
 * shown texts, toasts, field errors, and the requests the server recorded. The helpers find views
 * by exact text and click their nearest clickable ancestor, press dialog buttons, and pick rows in
 * list dialogs. Pages shown in a WebView are identified by the `next` query parameter of the last
 * URL the WebView loaded.
 */
package com.mimetia.sos.jobs

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.R
import com.mimetia.sos.allViews
import com.mimetia.sos.idle
import com.mimetia.sos.texts
import com.mimetia.sos.hostNetwork
import com.mimetia.sos.data.models.User
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.Screen
import com.mimetia.sos.utils.NetworkMonitor
import java.time.LocalDate
import okhttp3.HttpUrl.Companion.toHttpUrl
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

/**
 * Finance jobs J20–J25 (accounting hub, expenses, route pricing, supplies prices, insurance
 * companies, salaries) from MainActivity with a saved session, against a MockWebServer centre.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FinanceHubJobsTest : MockCentre(waitMs = 6000) {

    // ── helpers ─────────────────────────────────────────────────────────────
    /** Job answers match on the hit's "METHOD path" (no query); null = the start defaults. */
    private fun start(role: String = "admin", expired: Boolean = false) {
        // The session user is always id 2, and only the role and the expired flag vary between
        // tests.
        startMain(User(id = 2, username = "u", fullName = "أحمد يوسف", role = role), expired)
        // Clears any dialog shown at launch, so that later `getLatestDialog()` calls only see
        // dialogs the test opened. The safe call lets launches that show no dialog pass.
        ShadowDialog.getLatestDialog()?.dismiss()
    }

    /**
     * Throws a NullPointerException when no dialog is open, so a missing dialog fails the test at
     * the point of use.
     */
    private fun dialogView(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    /** Taps the first shown view whose text is [text], through its nearest clickable ancestor. */
    private fun tap(text: String, v: View = screen()) {
        // Only a shown TextView whose whole text equals `text` matches. When nothing matches, the
        // error lists every text under `v` so the failure shows what was on screen.
        var t: View? = allViews(v.also { texts(it) }).firstOrNull { it.isShown && it is TextView && it.text.toString() == text }
            ?: throw AssertionError("no '$text' in ${texts(v)}")
        // Labels often sit inside a clickable row, so the loop climbs parents until one has a
        // click listener. A text whose own view is clickable is clicked directly.
        while (t != null && !t.hasOnClickListeners()) t = t.parent as? View
        // When no ancestor has a listener, `t` ends as null and `!!` throws.
        t!!.performClick()
        idle()
    }

    /**
     * `which` is one of the DialogInterface BUTTON constants. Both the AppCompat and the framework
     * AlertDialog are handled because each declares its own `getButton`.
     */
    private fun button(which: Int) {
        when (val d = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
            else -> fail("no dialog open")
        }
        idle()
    }

    /** Picks the row of the open list dialog whose text holds [text]. */
    private fun pick(text: String) {
        // Uses the first ListView in the latest dialog, which is the list of a list-style dialog.
        val lv = allViews(dialogView()).filterIsInstance<ListView>().first()
        // Matches by substring of the adapter item's string, so "تعديل" also finds a row such as
        // "✏️ تعديل". Throws NoSuchElementException when no row holds the text.
        val i = (0 until lv.adapter.count).first { text in lv.adapter.getItem(it).toString() }
        // Builds a fresh row view from the adapter and passes the position as both the position
        // and the id.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        idle()
    }

    private fun webPath(): String {
        waitFor("web page") { allViews(screen()).any { it is WebView } }
        // The WebView's URL carries the in-app path in `next`, and that path is what the tests
        // compare, e.g. "/expenses/7/print". The `!!` fails the test when the parameter is absent.
        return shadowOf(allViews(screen()).filterIsInstance<WebView>().first()).lastLoadedUrl.toHttpUrl().queryParameter("next")!!
    }

    /**
     * Fields come in view-tree order, so index 0 is the topmost EditText of the given view.
     */
    private fun edits(v: View) = allViews(v).filterIsInstance<EditText>()

    // ── J20 accounting hub ──────────────────────────────────────────────────
    private val payments = """{"total":900,"count":2,"patients":2,"page":1,"pages":2,"items":[
        {"id":1,"patient_id":3,"patient_name":"علي","amount":500,"method":"cash","date":"2025-05-02"},
        {"id":2,"patient_id":4,"patient_name":"سمير","amount":400,"method":"bank","date":"2025-05-02"}]}"""

    /**
     * With the overview's net of 600, tapping the recent fuel expense must open the print page of
     * expense 7. The payments tab must ask for period "month" by default. The report page must
     * span from the first of the month to today, e.g. on 2025-05-14
     * "from=2025-05-01&to=2025-05-14".
     */
    @Test fun accountingHubOverviewTabsAndReport() {
        answer = {
            when (it.toString()) {
                "GET api/mobile/accounting/overview" -> 200 to """{"month_label":"مايو 2025","m":{"collected":900,"expenses":300,"cases":4,"net":600},
                    "recent_expenses":[{"id":7,"category":"وقود","amount":300}]}"""
                "GET api/mobile/accounting/payments" -> 200 to payments
                "GET api/mobile/accounting/vehicles" -> 200 to """{"month":"2025-05","label":"مايو 2025","is_current":true,
                    "totals":{"net":450,"collected":900},"vehicles":[{"id":1,"number":"ر-101","net":450,"collected":900}]}"""
                else -> null
            }
        }
        start()
        open(Screen.ACCOUNTING)
        waitFor("overview") { shows("صافي مايو 2025 حتى اليوم") && shows("600 ₪") }
        tap("وقود")
        assertEquals("/expenses/7/print", webPath())
        back()

        tap("💵 الدفعات")
        waitFor("payments tab") { shows("علي") && shows("سمير") && shows("900 ₪") }
        assertEquals("month", awaitHit("GET", "api/mobile/accounting/payments").url.queryParameter("period"))
        tap("🚑 السيارات")
        waitFor("vehicles tab") { shows("ر-101") && shows("ربح 450 ₪") }
        tap("📈 التقرير")
        val today = LocalDate.now()
        assertEquals("/accounting?tab=report&from=${today.withDayOfMonth(1)}&to=$today", webPath())
    }

    @Test fun accountingHubAnswersNoPermission() {
        // The 403 carries a server message, yet the test waits for a different no-permission text,
        // so the screen shows its own text rather than the server's.
        answer = { if (it.toString() == "GET api/mobile/accounting/overview") 403 to """{"ok":false,"message":"لا تملك صلاحية لهذا الإجراء"}""" else null }
        start()
        open(Screen.ACCOUNTING)
        waitFor("no-permission answer") { shows("لا تملك صلاحية المحاسبة") }
    }

    @Test fun paymentsLoadMoreAppendsNextPageAndFiltersByMethod() {
        // Only payments requests that carry `page` get an answer. The page number is echoed into
        // the body and appended to the first patient's name, so page 1 shows "علي1" and page 2
        // "علي2", while `pages` stays 2.
        answer = { h -> h.url.queryParameter("page")?.takeIf { h.toString() == "GET api/mobile/accounting/payments" }
            ?.let { 200 to payments.replace("\"page\":1", "\"page\":$it").replace("علي", "علي$it") } }
        start()
        open(Screen.ACCOUNTING)
        tap("💵 الدفعات")
        waitFor("first page") { shows("علي1") && shows("تحميل المزيد (2 من 2)") }
        tap("⬇️ تحميل المزيد (2 من 2)")
        waitFor("second page appended") { shows("علي1") && shows("علي2") }
        // Choosing the cash method must send `method=cash` and reload from page 1, so "علي2"
        // disappears.
        tap("كاش")
        waitFor("method filter") { hit("GET", "api/mobile/accounting/payments")!!.url.queryParameter("method") == "cash" }
        waitFor("filtered list restarts at page 1") { shows("علي1") && !shows("علي2") }
    }

    // ── J21 expenses ────────────────────────────────────────────────────────
    private val meta = """{"categories":["وقود","رواتب"],"vehicles":[{"id":5,"number":"ر-101"}],"employees":[{"id":8,"name":"ليلى"}],
        "user_vehicle_id":5}"""

    @Test fun staffAddsExpenseInExpiredModeAndPrintsIt() {
        answer = {
            when (it.toString()) {
                "GET api/mobile/expenses/meta" -> 200 to meta
                "GET api/mobile/expenses" -> 200 to "[]"
                "POST api/mobile/expenses" -> 200 to """{"ok":true,"id":42}"""
                else -> null
            }
        }
        // A plain user in expired mode: the drawer holds no item tagged ACCOUNTING, yet the
        // expenses screen still opens.
        start(role = "user", expired = true)
        assertNull(main.findViewById<ViewGroup>(R.id.navDrawer).findViewWithTag<View>(Screen.ACCOUNTING))
        open(Screen.EXPENSES)
        waitFor("empty list") { shows("لا توجد مصروفات في هذه الفترة") }
        tap("➕ مصروف")
        val amount = edits(dialogView())[0]
        // Harmless mistake: no amount. The editor stays open with the field's message and sends nothing.
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("أدخل مبلغًا صحيحًا", amount.error)
        assertNull(hit("POST", "api/mobile/expenses"))
        amount.setText("120"); edits(dialogView())[1].setText("تعبئة")
        // The neutral button saves and prints. The sent category is the first of the meta
        // categories, and `vehicle_id` 5 comes from `user_vehicle_id`. The print page uses the id
        // 42 returned by the POST.
        button(DialogInterface.BUTTON_NEUTRAL)
        val sent = awaitHit("POST", "api/mobile/expenses").json()
        assertEquals("وقود", sent["category"].asString)
        assertEquals(120.0, sent["amount"].asDouble, 0.0)
        assertEquals(5, sent["vehicle_id"].asInt)
        assertEquals("/expenses/42/print", webPath())
    }

    @Test fun expensesTabEditsDeletesAndFilters() {
        // The answer function reads `putCode` on each request, so changing it later switches the
        // next PUT reply. A 400 carries a message, while any other code returns an empty body.
        var putCode = 400
        answer = {
            when (it.toString()) {
                "GET api/mobile/expenses/meta" -> 200 to meta
                "GET api/mobile/expenses" -> 200 to """[{"id":9,"category":"رواتب","amount":200,"employee_id":8,"employee_name":"ليلى",
                    "can_edit":true,"can_delete":true}]"""
                "PUT api/mobile/expenses/9" -> putCode to (if (putCode == 400) """{"ok":false,"message":"اختر الفئة"}""" else "")
                "DELETE api/mobile/expenses/9" -> 200 to """{"ok":true}"""
                else -> null
            }
        }
        start()
        open(Screen.ACCOUNTING)
        tap("🧾 المصروفات")
        waitFor("expenses tab") { shows("👤 ليلى") && shows("200 ₪") }
        tap("👤 ليلى")
        pick("تعديل")
        edits(dialogView())[0].setText("250")
        // A refusal shows the server's message, a bare failure its code; the editor stays open.
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(250.0, awaitHit("PUT", "api/mobile/expenses/9").json()["amount"].asDouble, 0.0)
        waitFor("server message") { toast() == "اختر الفئة" }
        putCode = 500
        button(DialogInterface.BUTTON_POSITIVE)
        waitFor("status code") { toast() == "تعذّر الحفظ (500)" }
        // The PUT still carries the row's `employee_id` 8, although only the amount was edited.
        assertEquals(8, hit("PUT", "api/mobile/expenses/9")!!.json()["employee_id"].asInt)
        ShadowDialog.getLatestDialog()!!.dismiss()

        tap("👤 ليلى"); pick("حذف"); button(DialogInterface.BUTTON_POSITIVE)
        awaitHit("DELETE", "api/mobile/expenses/9")
        waitFor("deleted") { toast() == "تم الحذف" }

        // `queryParameter` returns null for a missing key, so the expected empty strings mean the
        // keys are sent with empty values.
        val q = { hit("GET", "api/mobile/expenses")!!.url.let { listOf("from", "to", "category").map { k -> it.queryParameter(k) } } }
        // E.g. on 2025-05-14, `prev` is 2025-04-01, and the expected range is 2025-04-01 to
        // 2025-04-30.
        val prev = LocalDate.now().withDayOfMonth(1).minusMonths(1)
        tap("الشهر الماضي")
        waitFor("last month") { q() == listOf("$prev", "${prev.plusMonths(1).minusDays(1)}", "") }
        tap("الكل"); tap("وقود")
        waitFor("all dates, one category") { q() == listOf("", "", "وقود") }
    }

    // ── J22 route pricing ───────────────────────────────────────────────────
    @Test fun routePricingAddEditDelete() {
        // The rule's price is 300.5 while the list is expected to show "300 ₪". The editor later
        // shows "300.5", so only the list drops the fraction.
        answer = { if (it.toString() == "GET api/mobile/price-rules") 200 to """[{"id":1,"city_from":"رام الله","city_to":"نابلس","price":300.5}]""" else null }
        start()
        open(Screen.PRICING)
        waitFor("rule") { shows("رام الله ← نابلس") && shows("300 ₪") }
        main.findViewById<View>(R.id.btnAdd).performClick(); idle()
        edits(dialogView()).zip(listOf("جنين", "طولكرم", "420")).forEach { (e, t) -> e.setText(t) }
        button(DialogInterface.BUTTON_POSITIVE)
        // Comparing the raw body pins the key order and the price as 420.0, a number rather than
        // the typed string.
        assertEquals("""{"city_from":"جنين","city_to":"طولكرم","price":420.0}""", awaitHit("POST", "api/mobile/price-rules").body)

        // Tapping the row opens a dialog. Its positive button leads to the editor, and its
        // negative button leads to a delete confirmation whose positive button sends the DELETE.
        tap("رام الله ← نابلس"); button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("300.5", edits(dialogView())[2].text.toString())   // the stored fraction stays
        edits(dialogView())[2].setText("350"); button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(350.0, awaitHit("PUT", "api/mobile/price-rules/1").json()["price"].asDouble, 0.0)
        tap("رام الله ← نابلس"); button(DialogInterface.BUTTON_NEGATIVE); button(DialogInterface.BUTTON_POSITIVE)
        awaitHit("DELETE", "api/mobile/price-rules/1")
    }

    @Test fun routePricingNeedsBothCitiesAndReadsABadPriceAsZero() {
        answer = { if (it.toString() == "GET api/mobile/price-rules") 200 to "[]" else null }
        start()
        open(Screen.PRICING)
        main.findViewById<View>(R.id.btnAdd).performClick(); idle()
        // With only one city filled, saving gives a toast and sends nothing.
        edits(dialogView())[0].setText("جنين"); button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("أدخل المدينتين", toast())
        main.findViewById<View>(R.id.btnAdd).performClick(); idle()
        edits(dialogView()).zip(listOf("جنين", "نابلس", "abc")).forEach { (e, t) -> e.setText(t) }
        button(DialogInterface.BUTTON_POSITIVE)
        // A price that does not parse, here "abc", is sent as 0.0.
        assertEquals(0.0, awaitHit("POST", "api/mobile/price-rules").json()["price"].asDouble, 0.0)
        // Exactly one POST proves that the earlier one-city attempt made no request.
        assertEquals(1, hits.count { it.toString() == "POST api/mobile/price-rules" })
    }

    // ── J23 supplies prices ─────────────────────────────────────────────────
    @Test fun suppliesPricesPageFromDrawerAndPicker() {
        // The device is online (validated network), so the picker asks the centre for its prices.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        hostNetwork(true)
        NetworkMonitor.register(app)
        answer = {
            when (it.toString()) {
                "GET api/mobile/supplies" -> 200 to """{"ok":true,"items":[{"name":"أكسجين","group":"تنفس","price":50}]}"""
                "GET api/mobile/patients/3" -> 200 to """{"id":3,"name":"علي","price":300}"""
                else -> null
            }
        }
        start()
        open("web:/supplies")
        assertEquals("/supplies", webPath())
        // Opens patient 3 directly and waits 300 ms so the patient load can finish before the
        // equipment button is used.
        main.openPatientDetail(3); idle(300)
        main.findViewById<View>(R.id.btnAddEquipment).performClick(); idle()
        // The add dialog's view is kept because each picker opened on top of it becomes the latest
        // dialog.
        val add = ShadowDialog.getLatestDialog()!!.window!!.decorView
        tap("📋 اختر من القائمة الجاهزة", add)
        // Picker rows join the name and the server price as "name  ·  price ₪".
        waitFor("server prices") { shows("أكسجين  ·  50 ₪", dialogView()) }
        pick("أكسجين")
        // Picking a row fills the add dialog's two fields with the item's name and its price,
        // written without decimals.
        assertEquals(listOf("أكسجين", "50"), edits(add).map { it.text.toString() })
        tap("📋 اختر من القائمة الجاهزة", add)
        waitFor("picker") { shows("⚙️ تعديل الأسعار", dialogView()) }
        // The picker's neutral button leads to the supplies page.
        button(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("/supplies", webPath())
    }

    // ── J24 insurance companies ─────────────────────────────────────────────
    private val overview = """{"is_admin":true,"totals":{"companies":1,"outstanding":700},"companies":[
        {"id":1,"name":"ترست للتأمين","patients":2,"outstanding":700},{"id":0,"name":"شركة خارجية","external":true}]}"""

    @Test fun insuranceCompaniesAddRenameDelete() {
        answer = { if (it.toString() == "GET api/mobile/insurance/overview") 200 to overview else null }
        start()
        open(Screen.INSURANCE)
        waitFor("companies") { shows("ترست للتأمين") && shows("700 ₪") && shows("غير مسجّلة بالقائمة") }
        // Only the registered company can be renamed or deleted.
        assertEquals(1, texts(screen()).count { it == "✏️ تعديل" })
        // The name is typed with surrounding spaces, and the POST must carry it trimmed.
        edits(screen())[0].setText("  النور  "); tap("➕ إضافة")
        assertEquals("النور", awaitHit("POST", "api/mobile/insurance-companies").json()["name"].asString)
        waitFor("added") { toast() == "تمت إضافة الشركة" }

        tap("✏️ تعديل")
        edits(dialogView())[0].setText("ترست"); button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("ترست", awaitHit("PUT", "api/mobile/insurance-companies/1").json()["name"].asString)
        tap("🗑 حذف"); button(DialogInterface.BUTTON_POSITIVE)
        awaitHit("DELETE", "api/mobile/insurance-companies/1")
    }

    @Test fun insuranceNameChecksAndSavedListWhenOffline() {
        // Read by the answer function on each overview request, so clearing it makes later
        // overview loads fail with 500.
        var up = true
        answer = {
            when (it.toString()) {
                "GET api/mobile/insurance/overview" -> if (up) 200 to overview else 500 to "{}"
                "POST api/mobile/insurance-companies" -> 400 to """{"ok":false,"message":"الشركة موجودة مسبقًا"}"""
                else -> null
            }
        }
        start()
        open(Screen.INSURANCE)
        waitFor("companies") { shows("ترست للتأمين") }
        val name = edits(screen())[0]
        tap("➕ إضافة")
        // Adding with an empty name sets the field error and sends no POST.
        assertEquals("أدخل اسم الشركة", name.error)
        assertNull(hit("POST", "api/mobile/insurance-companies"))
        name.setText("ترست للتأمين"); tap("➕ إضافة")
        waitFor("duplicate") { toast() == "الشركة موجودة مسبقًا" }
        // After the server refuses a duplicate, the typed name stays in the field.
        assertEquals("ترست للتأمين", name.text.toString())
        // Without the overview, the registered names saved on the last load are shown.
        up = false
        // Reopening while the overview fails must fall back to the names saved on the earlier
        // load. Only the registered company was saved, so the external one is absent and the count
        // reads "1 شركة".
        open(Screen.INSURANCE)
        waitFor("saved list") { shows("🛡️ ترست للتأمين") && shows("1 شركة") }
        assertFalse(shows("شركة خارجية"))
    }

    // ── J25 salaries ────────────────────────────────────────────────────────
    @Test fun salariesPageFromDrawer() {
        // No `answer` is set, because this test only checks navigation to the salaries web page
        // and the screen title.
        start()
        open("web:/accounting?tab=salaries")
        assertEquals("/accounting?tab=salaries", webPath())
        assertTrue(main.findViewById<TextView>(R.id.tvTitle).text.contains("رواتب الموظفين"))
    }
}
