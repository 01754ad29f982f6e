/*
 * Runs checklist, letter, fleet, employee and user screens from MainActivity with an admin
 * session, against the MockCentre server. Most tests set answer to a function of method and path
 * before startAdmin; requests it leaves unmatched fall back to MockCentre.base. Captured local
 * flags such as vehiclesUp or employeesDown let a test switch a route between success and failure
 * midway. Tests find views by text or type and press dialog buttons directly. They assert on
 * posted bodies via awaitHit, on toasts, and on the "next" path a WebView was opened with.
 * employeeCardRules alone builds EmpCardFields without the activity to check its validation
 * messages one by one.
 */
package com.mimetia.sos.jobs

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.mimetia.sos.R
import com.mimetia.sos.allViews
import com.mimetia.sos.idle
import com.mimetia.sos.texts
import com.mimetia.sos.data.models.User
import com.mimetia.sos.ui.screens.ChecklistFragment
import com.mimetia.sos.ui.screens.EmpCardFields
import com.mimetia.sos.ui.screens.EmployeeFormFragment
import com.mimetia.sos.ui.screens.FleetUi
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.Screen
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
 * Operations and admin jobs (checklists, letters, fleet, employees, users) from MainActivity with a
 * saved admin session, against a MockWebServer playing the centre.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OpsJobsTest : MockCentre(waitMs = 6000) {

    // ── helpers ─────────────────────────────────────────────────────────────
    private fun startAdmin() = startMain(User(id = 1, username = "boss", fullName = "سامي خليل", role = "admin"))

    /** Taps the first shown view whose text holds [text], through its nearest clickable ancestor. */
    private fun tap(text: String, v: View = screen(), exact: Boolean = false) {
        texts(v)
        // Unlike the invoice helper it takes only the first match and may also match EditTexts.
        var t: View? = allViews(v).firstOrNull { it.isShown && it is TextView && (if (exact) text == it.text.toString() else text in it.text.toString()) }
            ?: throw AssertionError("no '$text' in ${texts(v)}")
        // Climbs to the nearest clickable ancestor; none leaves t null and the !! throws.
        while (t != null && !t.hasOnClickListeners()) t = t.parent as? View
        t!!.performClick()
        idle()
    }

    /**
     * Presses the positive button of the latest dialog of either AlertDialog class; fails when
     * another kind is open.
     */
    private fun confirmDialog() {
        when (val d = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            else -> fail("no dialog open")
        }
        idle()
    }

    /**
     * Waits for a WebView, then returns its last URL's "next" parameter; the !! fails if it is
     * missing.
     */
    private fun webPath(): String {
        waitFor("web page") { allViews(screen()).any { it is WebView } }
        return shadowOf(allViews(screen()).filterIsInstance<WebView>().first()).lastLoadedUrl.toHttpUrl().queryParameter("next")!!
    }

    /**
     * No isShown filter, so hidden fields count toward indexes too.
     */
    private fun edits(v: View = screen()) = allViews(v).filterIsInstance<EditText>()

    /**
     * The field order is Arabic name, English name, ID, phone, address. The job and blood type are
     * then picked by tapping their option texts inside v. These values pass EmpCardFields
     * validation.
     */
    private fun fillCard(fields: List<EditText>, v: View = screen()) {
        fields[0].setText("سعيد محمود علي"); fields[1].setText("Saeed Mahmoud Ali")
        fields[2].setText("400000007"); fields[3].setText("0599123456"); fields[4].setText("رام الله")
        tap("Paramedic", v); tap("O+", v)
    }

    // ── J26 vehicle checklists ──────────────────────────────────────────────
    private val vehicles = """[{"id":1,"number":"ر-101","vehicle_type":"icu","city":"رام الله","model":"Sprinter","is_active":true},
        {"id":2,"number":"ر-102","vehicle_type":"normal","is_active":true},{"id":3,"number":"ر-103","is_active":false},
        {"id":4,"number":"ر-104","is_active":true}]"""

    @Test fun checklistNewWithVehiclePickerThenDetailAndDelete() {
        // Exact "METHOD path" keys, so a path with a query falls through to base.
        answer = { h ->
            when (h.method + " " + h.path) {
                "GET api/mobile/checklists" -> 200 to """[{"id":7,"car_number":"ر-102","paramedic_name":"سامر","shift":"B","car_type":"normal","created_at":"2025-03-01 08:00:00"}]"""
                "GET api/mobile/vehicles" -> 200 to vehicles
                "GET api/mobile/checklists/7" -> 200 to """{"id":7,"car_number":"ر-102","paramedic_name":"سامر","shift":"B","created_at":"2025-03-01 08:00:00","body":true,"o2_m":true,
                    "quantities":{"o2_m":{"actual":1},"defibrillator":{"actual":1},"ambo_bag":{"actual":1},"o2_s":{"actual":0}}}"""
                "GET api/mobile/settings" -> 200 to "{}"
                else -> null
            }
        }
        startAdmin()
        open(Screen.CHECKLIST)
        // A row combines car and shift on one line, paramedic and the date part of created_at on
        // another.
        waitFor("checklist row") { shows("سيارة ر-102 | B") && shows("سامر | 2025-03-01") }

        main.findViewById<View>(R.id.btnAdd).performClick()
        // Four vehicles minus inactive vehicle 3 leaves three, plus the placeholder makes 4.
        waitFor("vehicle picker") { allViews(screen()).filterIsInstance<Spinner>().any { it.count == 4 } }
        val spinners = allViews(screen()).filterIsInstance<Spinner>()
        // Only active vehicles are offered, after the placeholder; picking the ICU one sets the car type.
        spinners.first { it.count == 4 }.setSelection(1)
        idle()
        // The two-entry spinner is the car type; the spinners list was captured before selecting
        // but still holds the same views.
        assertEquals(1, spinners.first { it.count == 2 }.selectedItemPosition)
        allViews(screen()).filterIsInstance<CheckBox>().first { it.text.startsWith("Body") }.isChecked = true
        main.findViewById<View>(R.id.btnSave).performClick()
        val posted = awaitHit("POST", "api/mobile/checklists").json()
        // The posted number and type come from vehicle 1, chosen at position 1.
        assertEquals("ر-101", posted["car_number"].asString)
        assertEquals("icu", posted["car_type"].asString)
        // The shift was never changed, so this is its default.
        assertEquals("A", posted["shift"].asString)
        assertTrue(posted["body"].asBoolean)
        // Unticked boxes are still sent, as false.
        assertFalse(posted["paint"].asBoolean)
        waitFor("back to the list") { fragment() is ChecklistFragment && shows("سيارة ر-102") }

        tap("سيارة ر-102")
        waitFor("detail") { shows("حذف الكشف") }
        // The shortages follow the counts: ticked O2 (M) and defibrillator meet their minimum, one Ambo bag of two does not.
        assertTrue(shows("النواقص (13 عنصر)"))
        assertTrue(shows("1 / 2") && shows("O2 s") && !shows("O2 m"))
        tap("حذف الكشف")
        confirmDialog()
        awaitHit("DELETE", "api/mobile/checklists/7")
        // The list reloads with its fixture; the delete is judged by the DELETE request and the
        // toast.
        waitFor("deleted") { toast() == "✅ تم الحذف" }
    }

    @Test fun checklistWithoutCarIsRefused() {
        // Read by the answer lambda, so flipping it later changes the vehicles route.
        var vehiclesUp = false
        answer = { h ->
            when (h.method + " " + h.path) {
                "GET api/mobile/checklists" -> 200 to "[]"
                "GET api/mobile/vehicles" -> if (vehiclesUp) 200 to vehicles else 500 to "{}"
                else -> null
            }
        }
        startAdmin()
        open(Screen.CHECKLIST)
        // No vehicle list: the typed car number field stays and must be filled.
        main.findViewById<View>(R.id.btnAdd).performClick()
        waitFor("form") { shows("معلومات الكشف") }
        // Waits for the failed vehicle request and idles briefly so the form has handled it before
        // save.
        waitFor("vehicle load") { hit("GET", "api/mobile/vehicles") != null }
        idle(200)
        main.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("⚠️ أدخل رقم السيارة", toast())

        // Leaves the form; the next add builds a new one, which loads vehicles again.
        back()
        vehiclesUp = true
        main.findViewById<View>(R.id.btnAdd).performClick()
        waitFor("vehicle picker") { allViews(screen()).filterIsInstance<Spinner>().any { it.count == 4 } }
        main.findViewById<View>(R.id.btnSave).performClick()
        // With the picker shown but left on its placeholder, a different refusal appears.
        assertEquals("⚠️ اختر السيارة", toast())
        // Neither refused save reached the server.
        assertNull(hit("POST", "api/mobile/checklists"))
    }

    // ── J27 official letters ────────────────────────────────────────────────
    @Test fun lettersTabsSearchPagesAndDelete() {
        // Only m5 may be edited; m6 is an unread inbox letter.
        val m5 = """{"id":5,"memo_number":"2025/005","memo_date":"2025-03-01","subject":"تعميم الدوام","priority":"urgent","doc_type":"circular","doc_type_ar":"تعميم","status":"sent","can_edit":true}"""
        val m6 = """{"id":6,"memo_number":"2025/006","subject":"كتاب الوزارة","from_name":"الإدارة","inbox":true,"unread":true,"can_edit":false}"""
        answer = { h ->
            if (h.method == "GET" && h.path.startsWith("api/mobile/memos?")) {
                // Filtering happens in the answer, so the screen changes only when its request
                // carries tab or q.
                val items = when {
                    h.url.queryParameter("tab") == "urgent" -> listOf(m5)
                    h.url.queryParameter("q") == "الوزارة" -> listOf(m6)
                    else -> listOf(m5, m6)
                }
                // The counts never change, which is why the urgent tab label shows 1 whatever is
                // listed.
                200 to """{"ok":true,"counts":{"all":2,"inbox":1,"unread":1,"sent":1,"draft":0,"urgent":1},"items":[${items.joinToString(",")}]}"""
            } else null
        }
        startAdmin()
        open(Screen.MEMOS)
        waitFor("letters") { shows("تعميم الدوام") && shows("كتاب الوزارة") }
        assertTrue(shows("العاجلة  1"))
        assertTrue(shows("📥 وارد من: الإدارة"))
        // Edit and delete only on the letter the user may edit.
        assertEquals(1, texts(screen()).count { it == "✏️ تعديل" })

        tap("العاجلة")
        waitFor("urgent tab") { !shows("كتاب الوزارة") }
        tap("الكل")
        waitFor("all tab") { shows("كتاب الوزارة") }
        // The first EditText is the search box; q=الوزارة returns only m6.
        edits().first().setText("الوزارة")
        waitFor("search") { !shows("تعميم الدوام") }
        // Clearing the search must bring both letters back.
        edits().first().setText("")
        waitFor("cleared search") { shows("تعميم الدوام") }

        tap("🖨 عرض وطباعة")
        assertEquals("/memos/5/print", webPath())
        back()
        waitFor("list again") { shows("✏️ تعديل") }
        tap("✏️ تعديل")
        assertEquals("/memos/5/edit", webPath())
        back()
        waitFor("list again") { shows("كتاب جديد") }
        tap("كتاب جديد")
        assertEquals("/memos/new", webPath())
        back()
        waitFor("list again") { shows("🗑") }
        // The first delete icon belongs to m5, the only letter that may be edited.
        tap("🗑")
        confirmDialog()
        awaitHit("DELETE", "api/mobile/memos/5/delete")
        waitFor("deleted") { toast() == "✅ تم الحذف" }
    }

    // ── J28 fleet vehicles ──────────────────────────────────────────────────
    @Test fun fleetOverviewAddEditToggleDeleteAndCrew() {
        // Vehicle 1 is active and ICU with one crew member; vehicle 2 is stopped.
        answer = { h ->
            when (h.method + " " + h.path) {
                "GET api/mobile/vehicles/overview" -> 200 to """{"is_admin":true,"totals":{"vehicles":2,"active":1,"icu":1,"cases_month":3,"revenue_month":900,"expenses_month":200},
                    "vehicles":[{"id":1,"number":"ر-101","vehicle_type":"icu","city":"رام الله","model":"Sprinter","is_active":true,"cases_month":3,"crew":[{"id":2,"name":"أحمد يوسف"}]},
                    {"id":2,"number":"ر-102","city":"رام الله","is_active":false,"cases_total":4}]}"""
                "POST api/mobile/vehicles" -> 200 to """{"ok":true,"message":"تمت إضافة السيارة"}"""
                "POST api/mobile/vehicles/1/toggle" -> 200 to """{"ok":true,"message":"تم إيقاف السيارة"}"""
                "GET api/mobile/vehicles" -> 200 to """[{"id":1,"number":"ر-101","vehicle_type":"icu"}]"""
                else -> null
            }
        }
        startAdmin()
        open(Screen.VEHICLES)
        waitFor("overview") { shows("2 سيارة") && shows("ر-102") }
        // Built from totals: active 1, icu 1, cases_month 3.
        assertTrue(shows("1 نشطة • 1 ICU • 3 حالة هذا الشهر"))
        assertTrue(shows("👤 أحمد يوسف"))

        tap("إضافة سيارة")
        val add = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The first save runs with every field empty; the dialog stays open, so its buttons are
        // reused below.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog's first three EditTexts, in layout order.
        val (number, city, model) = edits(add.window!!.decorView)
        // An empty number is refused in the dialog itself, before any request.
        assertEquals("أدخل رقم السيارة", number.error?.toString())
        number.setText("ر-200"); city.setText("البيرة"); model.setText("Transit")
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val created = awaitHit("POST", "api/mobile/vehicles").json()
        assertEquals("ر-200", created["number"].asString)
        // The type was never chosen, so this default is sent; the new vehicle starts active.
        assertEquals("normal", created["vehicle_type"].asString)
        assertEquals("البيرة", created["city"].asString)
        assertTrue(created["is_active"].asBoolean)
        waitFor("saved") { toast() == "تمت إضافة السيارة" }

        // The first edit button belongs to vehicle 1's card.
        tap("✏️ تعديل")
        val edit = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The third field is the model; the other fields keep the card's values.
        edits(edit.window!!.decorView)[2].setText("Sprinter 2024")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val updated = awaitHit("PUT", "api/mobile/vehicles/1").json()
        assertEquals("ر-101", updated["number"].asString)
        // The ICU type survives the dialog edit.
        assertEquals("icu", updated["vehicle_type"].asString)
        assertEquals("Sprinter 2024", updated["model"].asString)

        tap("⏸ إيقاف")
        awaitHit("POST", "api/mobile/vehicles/1/toggle")
        waitFor("toggled") { toast() == "تم إيقاف السيارة" }

        // The second card (stopped, with cases) is the one deleted.
        val deletes = allViews(screen()).filter { it is TextView && it.text.toString() == "🗑 حذف" }
        // Index 1 is vehicle 2's button, the second match in view order.
        deletes[1].performClick(); idle()
        confirmDialog()
        awaitHit("DELETE", "api/mobile/vehicles/2")

        // exact stops the match from landing on a longer text that contains the same words.
        tap("👥 الطاقم", exact = true)
        assertEquals("/vehicles/1/edit", webPath())

        // The full edit form keeps the loaded ICU type when saved untouched.
        main.openVehicleForm(1)
        waitFor("loaded") { edits().firstOrNull()?.text.toString() == "ر-101" }
        main.findViewById<View>(R.id.btnSave).performClick()
        // The dialog edit made the first PUT, so a count of 2 means the form saved.
        waitFor("form saved") { hits.count { it.toString() == "PUT api/mobile/vehicles/1" } == 2 }
        // hit() returns the latest PUT, the form's.
        assertEquals("icu", hit("PUT", "api/mobile/vehicles/1")!!.json()["vehicle_type"].asString)
    }

    // ── J29 employees ───────────────────────────────────────────────────────
    private val employees = """[{"id":1,"name_ar":"سامي خليل","job_ar":"إداري","id_number":"400000001","user_id":1},
        {"id":2,"name_ar":"ليلى حسن","job_ar":"مسعف","id_number":"400000003","is_active":false}]"""

    /**
     * Calling texts first, then taking the first RecyclerView's holder at pos. The !! fails if
     * that row has no holder.
     */
    private fun employeeRow(pos: Int): View {
        texts(screen())
        val rv = allViews(screen()).filterIsInstance<RecyclerView>().first()
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    @Test fun employeesListCardDetailsNewAndDelete() {
        answer = { h ->
            when (h.method + " " + h.path) {
                "GET api/mobile/employees" -> 200 to employees
                "GET api/mobile/users/for-linking?emp_id=0", "GET api/mobile/users/for-linking?emp_id=2" -> 200 to "[]"
                "POST api/mobile/employees" -> 200 to """{"ok":true,"id":3}"""
                else -> null
            }
        }
        startAdmin()
        open(Screen.EMPLOYEES)
        waitFor("employees") { shows("ليلى حسن") && shows("400000003") }

        // Row 1 is employee 2.
        employeeRow(1).findViewById<View>(R.id.btnCard).performClick(); idle()
        assertEquals("/employees/2/card", webPath())
        back()
        waitFor("list again") { shows("ليلى حسن") }
        employeeRow(1).findViewById<View>(R.id.btnDetails).performClick(); idle()
        assertEquals("/employees/2/details", webPath())
        back()
        waitFor("list again") { shows("ليلى حسن") }
        // Editing opens the form for that employee, which asks for the users it may be linked to.
        employeeRow(1).findViewById<View>(R.id.btnEdit).performClick(); idle()
        assertTrue(fragment() is EmployeeFormFragment)
        // The path includes the query, so hit() must match it whole.
        awaitHit("GET", "api/mobile/users/for-linking?emp_id=2")
        back()
        waitFor("list again") { shows("ليلى حسن") }

        main.findViewById<View>(R.id.btnAdd).performClick()
        waitFor("new card form") { shows("الربط بمستخدم النظام") }
        // Only the Arabic name is filled, yet the card is saved below.
        edits()[0].setText("خالد سمير")
        main.findViewById<View>(R.id.btnSave).performClick()
        val posted = awaitHit("POST", "api/mobile/employees").json()
        assertEquals("خالد سمير", posted["name_ar"].asString)
        assertTrue(posted["is_active"].asBoolean)
        // No user is linked, so user_id is left out of the body.
        assertFalse(posted.has("user_id"))
        waitFor("saved") { toast() == "✅ تم حفظ البطاقة" }

        waitFor("list again") { shows("سامي خليل") }
        // Row 0 is employee 1, linked to user 1.
        employeeRow(0).findViewById<View>(R.id.btnDelete).performClick(); idle()
        confirmDialog()
        awaitHit("DELETE", "api/mobile/employees/1")
    }

    @Test fun employeeCardLinkedToUserMustBeComplete() {
        answer = { h ->
            when {
                h.path == "api/mobile/employees" -> 200 to "[]"
                // One linkable user, so the link spinner shows it after a placeholder.
                h.path.startsWith("api/mobile/users/for-linking") -> 200 to """[{"id":9,"username":"nurse","full_name":"ممرض"}]"""
                else -> null
            }
        }
        startAdmin()
        open(Screen.EMPLOYEES)
        main.findViewById<View>(R.id.btnAdd).performClick()
        // Two entries: the placeholder and user 9.
        waitFor("new card form") { allViews(screen()).any { it is Spinner && it.count == 2 } }
        val link = allViews(screen()).filterIsInstance<Spinner>().single()
        edits()[0].setText("خالد")
        // Linking a user makes the card's rules apply, so the one-word name is refused.
        link.setSelection(1); idle()
        main.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("اكتب الاسم بالعربي ثلاثيًا أو رباعيًا بحروف عربية", toast())
        assertNull(hit("POST", "api/mobile/employees"))

        // A card without a user is saved as it stands.
        link.setSelection(0); idle()
        main.findViewById<View>(R.id.btnSave).performClick()
        assertFalse(awaitHit("POST", "api/mobile/employees").json().has("user_id"))
    }

    @Test fun employeeCardRules() {
        // The card below holds Arabic-Indic digits for the ID and a dashed phone; both pass the
        // baseline check.
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val card = JsonParser.parseString("""{"name_ar":"سعيد محمود علي","name_en":"Saeed Ali","id_number":"٤٠٠٠٠٠٠٠٧",
            "phone":"059-912-3456","job":"driver","blood_type":"O+","address":"رام الله"}""").asJsonObject
        // Each call builds a fresh EmpCardFields from the shared card and applies change to its
        // EditTexts. It returns validate(), which is null when valid.
        fun check(change: (List<EditText>) -> Unit): String? {
            val f = EmpCardFields(ctx, FleetUi(ctx), card)
            change(allViews(f.view).filterIsInstance<EditText>())
            return f.validate()
        }
        // The unchanged card must pass.
        assertNull(check { })
        // Arabic digits count as digits; the ID is sent as plain digits.
        assertEquals("400000007", EmpCardFields(ctx, FleetUi(ctx), card).collect()["id_number"].asString)
        assertEquals("اكتب الاسم بالعربي ثلاثيًا أو رباعيًا بحروف عربية", check { it[0].setText("Saeed Ali") })
        assertEquals("اكتب الاسم بالإنجليزي كاملًا بحروف إنجليزية", check { it[1].setText("Saeed علي") })
        // Eight digits are refused; the baseline has nine.
        assertEquals("رقم الهوية يجب أن يكون 9 أرقام", check { it[2].setText("40000007") })
        // The baseline's ten-digit phone passes, while eight and thirteen digits are both refused.
        assertEquals("رقم الهاتف غير صحيح", check { it[3].setText("05991234") })
        assertEquals("رقم الهاتف غير صحيح", check { it[3].setText("0599123456789") })
        // A blank of spaces counts as empty.
        assertEquals("اكتب العنوان", check { it[4].setText(" ") })
        // Mutates the shared card, so later checks build from the reduced JSON.
        card.remove("blood_type")
        assertEquals("اختر فصيلة الدم", check { })
        // With job and blood type both gone, the job message comes back, so validate checks the
        // job before the blood type.
        card.remove("job")
        assertEquals("اختر الوظيفة", check { })
    }

    // ── J30 system users ────────────────────────────────────────────────────
    @Test fun usersNewAndEditWithPermissionsAndCard() {
        // Read by the answer lambda; setting it later makes the employees route fail.
        var employeesDown = false
        answer = { h ->
            when (h.method + " " + h.path) {
                "GET api/mobile/users" -> 200 to """[{"id":2,"username":"medic","full_name":"أحمد يوسف","role":"user","vehicle_id":1,"vehicle_number":"ر-101","can_delete":false}]"""
                "GET api/mobile/vehicles" -> 200 to vehicles
                "GET api/mobile/employees" -> if (employeesDown) 500 to "{}" else 200 to """[{"id":4,"user_id":2,"name_ar":"أحمد يوسف علي","name_en":"Ahmad Yousef","id_number":"400000002",
                    "phone":"0599000002","job":"paramedic","blood_type":"A+","address":"البيرة","missing":["الصورة الشخصية"]}]"""
                else -> null
            }
        }
        startAdmin()
        open(Screen.USERS)
        waitFor("users") { shows("أحمد يوسف | @medic") }

        main.findViewById<View>(R.id.btnAdd).performClick()
        waitFor("new user form") { shows("بيانات الدخول") }
        // Username and password come first; the card's fields start at index 2.
        edits()[0].setText("nurse_1"); edits()[1].setText("pass1")
        fillCard(edits().drop(2))
        main.findViewById<View>(R.id.btnSave).performClick()
        val created = awaitHit("POST", "api/mobile/users").json()
        assertEquals("nurse_1", created["username"].asString)
        assertEquals("pass1", created["password"].asString)
        assertEquals("user", created["role"].asString)
        assertEquals("paramedic", created["job"].asString)
        assertEquals("O+", created["blood_type"].asString)
        // These rights were never touched, so they are the form's defaults.
        assertTrue(created["can_write"].asBoolean)
        assertFalse(created["can_delete"].asBoolean)
        waitFor("list again") { shows("أحمد يوسف | @medic") }

        tap("أحمد يوسف | @medic")
        waitFor("edit form") { edits().any { it.text.toString() == "أحمد يوسف علي" } }
        // The username cannot be changed when editing.
        assertFalse(edits()[0].isEnabled)
        // The account waits for the photo, which the employee uploads himself.
        assertTrue(shows("ناقص: الصورة الشخصية"))
        // Built from vehicles-fixture vehicle 1: its number, city and ICU type.
        assertTrue(shows("🚑 ر-101 — رام الله (ICU)"))
        allViews(screen()).filterIsInstance<CheckBox>().first { it.text == "حذف" }.isChecked = true
        main.findViewById<View>(R.id.btnSave).performClick()
        val updated = awaitHit("PUT", "api/mobile/users/2").json()
        assertTrue(updated["can_delete"].asBoolean)
        // The vehicle is kept, and the login fields are left out of the update.
        assertEquals(1, updated["vehicle_id"].asInt)
        assertFalse(updated.has("username"))
        assertFalse(updated.has("password"))

        // An edit form that could not load the account is not offered, so no save can blank it.
        waitFor("list again") { shows("أحمد يوسف | @medic") }
        // Clearing hits lets the final hit() see only requests made after the failure.
        employeesDown = true; hits.clear()
        tap("أحمد يوسف | @medic")
        waitFor("refusal") { toast() == "تعذّر الاتصال بالسيرفر" }
        main.findViewById<View>(R.id.btnSave).performClick(); idle()
        // The save click after the refusal sends no update.
        assertNull(hit("PUT", "api/mobile/users/2"))
    }

    @Test fun newUserChecksAccountThenCardThenServer() {
        answer = { h ->
            when (h.method + " " + h.path) {
                "GET api/mobile/users" -> 200 to "[]"
                "GET api/mobile/vehicles" -> 200 to "[]"
                "POST api/mobile/users" -> 400 to """{"ok":false,"message":"اسم المستخدم موجود مسبقًا"}"""
                else -> null
            }
        }
        startAdmin()
        open(Screen.USERS)
        main.findViewById<View>(R.id.btnAdd).performClick()
        waitFor("new user form") { shows("بيانات الدخول") }
        val save = main.findViewById<View>(R.id.btnSave)
        // Each save below fixes one problem and exposes the next, showing the order of the checks.
        edits()[0].setText("nurse-1"); edits()[1].setText("pass1")
        save.performClick()
        // A hyphen is refused; the underscore passes, since the next save moves on to the
        // password.
        assertEquals("اسم المستخدم: حروف إنجليزية وأرقام فقط", toast())
        edits()[0].setText("nurse_1"); edits()[1].setText("abc")
        save.performClick()
        // Three characters are refused; four pass.
        assertEquals("كلمة المرور مطلوبة (4 أحرف على الأقل)", toast())
        edits()[1].setText("abcd")
        save.performClick()
        // Card errors reuse EmpCardFields' message behind a prefix.
        assertEquals("⚠️ بطاقة الموظف: اكتب الاسم بالعربي ثلاثيًا أو رباعيًا بحروف عربية", toast())
        assertNull(hit("POST", "api/mobile/users"))

        // fillCard skips the two account fields.
        fillCard(edits().drop(2))
        save.performClick()
        awaitHit("POST", "api/mobile/users")
        // The server's 400 message is shown behind a prefix.
        waitFor("server message") { toast() == "❌ اسم المستخدم موجود مسبقًا" }
    }
}
