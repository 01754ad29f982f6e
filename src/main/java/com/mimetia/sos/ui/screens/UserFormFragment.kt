/*
 * Creates or edits a user account together with its employee card, work vehicle and permission
 * flags. onCreate reads the id argument, and onViewCreated loads the vehicle list and, when
 * editing, the matching user and employee records. It then hands them to build, which adds cards
 * of prefilled inputs to the form container. The save button validates the input and merges the
 * employee-card fields with the account fields into one JSON body. It sends that body as an update
 * or a create request and pops the back stack on success. The vehicleId and saving fields are
 * shared by the vehicle picker, the save handler and its request coroutine.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Vehicle
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

class UserFormFragment : Fragment() {

    companion object {
        /**
         * An id of 0, the default, puts the screen in create mode, and any positive id puts it in
         * edit mode.
         */
        fun newInstance(id: Int = 0) = UserFormFragment().apply {
            arguments = Bundle().apply { putInt("id", id) }
        }
    }

    /**
     * Zero means a new user and a positive value means edit mode; titles, validation and the
     * choice of request all branch on it.
     */
    private var userId = 0
    /**
     * Filled once by the loading coroutine and read by both the picker and its label; it stays
     * empty if loading fails.
     */
    private var vehicles: List<Vehicle> = emptyList()
    /**
     * The chosen vehicle, with 0 meaning none; build seeds it from the user's vehicle_id, the
     * picker changes it, and save sends it.
     */
    private var vehicleId = 0
    /**
     * Blocks repeat taps on save: it is set before the request starts and cleared in its finally
     * block.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give 0, which is create mode.
        userId = arguments?.getInt("id") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text =
            Tr.t(if (userId > 0) "تعديل مستخدم" else "مستخدم جديد + بطاقة موظف")
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        val formContainer = view.findViewById<LinearLayout>(R.id.formContainer)
        val progress = view.findViewById<ProgressBar>(R.id.progressForm)
        progress.visibility = View.VISIBLE

        // Runs on the view lifecycle, so it is cancelled if the view is destroyed. In create mode
        // every exception is swallowed and the form is still built from whatever loaded; in edit
        // mode a failed load shows a connection error instead of a blank form.
        viewLifecycleOwner.lifecycleScope.launch {
            var user: JsonObject? = null
            var emp: JsonObject? = null
            var failed = false
            try {
                vehicles = ApiClient.get().getVehicles().body().orEmpty()
                if (userId > 0) {
                    // Fetches the whole user list and picks the entry whose id matches; if none
                    // matches, user stays null.
                    user = (ApiClient.get().getUsersRaw().body() ?: throw IllegalStateException())
                        .map { it.asJsonObject }.find { it["id"].asInt == userId }
                    // Employees whose user_id is absent or JSON null never match.
                    emp = (ApiClient.get().getEmployeesRaw().body() ?: throw IllegalStateException())
                        .map { it.asJsonObject }
                        .find { o -> o["user_id"]?.takeIf { !it.isJsonNull }?.asInt == userId }
                }
            } catch (e: Exception) { failed = userId > 0 }
            progress.visibility = View.GONE
            // Skips build once the fragment is detached, because build calls requireContext.
            if (isAdded) {
                if (failed) toast(Tr.t("تعذّر الاتصال بالسيرفر"))
                else build(view, formContainer, user, emp)
            }
        }
    }

    // قيمة منطقية من JSON، أو القيمة الافتراضية عند الغياب أو الخطأ
    private fun jsonBool(o: JsonObject?, k: String, def: Boolean): Boolean {
        // Returns def for a null object, a missing key, a JSON null or a non-boolean value. For
        // example, {"can_delete": null} with def false gives false.
        if (o == null) return def
        return try {
            o.get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: def
        } catch (e: Exception) { def }
    }

    private fun build(view: View, root: LinearLayout, user: JsonObject?, emp: JsonObject?) {
        val ctx = requireContext()
        val ui = FleetUi(ctx)

        // An absent, null or non-integer vehicle_id becomes 0, meaning no vehicle.
        vehicleId = try {
            user?.get("vehicle_id")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        } catch (e: Exception) { 0 }

        // ── بيانات الدخول ──
        val username = FormHelper.field(ctx, Tr.t("اسم المستخدم (إنجليزي) *"), EmpCardFields.s(user, "username"))
        // The save handler also never sends username when editing, so locking the field keeps the
        // form and the request consistent.
        if (userId > 0) username.isEnabled = false          // لا يُغيَّر
        // Starts empty; when editing, leaving it empty keeps the current password, because save
        // only adds a non-empty password.
        val password = FormHelper.field(ctx,
            Tr.t(if (userId > 0) "كلمة مرور جديدة (اختياري)" else "كلمة المرور *"), "")
        password.inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The role is chosen by translated label, and save maps it back by comparing with the same
        // Tr.t("مدير") text.
        val role = FormHelper.spinner(ctx, listOf(Tr.t("موظف"), Tr.t("مدير")),
            if (EmpCardFields.s(user, "role") == "admin") Tr.t("مدير") else Tr.t("موظف"))
        root.addView(FormHelper.card(ctx, Tr.t("👤 بيانات الدخول")) {
            addView(username); addView(password)
            addView(FormHelper.section(ctx, Tr.t("الصلاحية")))
            addView(role)
        })

        // ── بطاقة الموظف (إجبارية) ──
        val miss = try {
            (emp?.getAsJsonArray("missing") ?: com.google.gson.JsonArray())
                .map { it.asString }
        } catch (e: Exception) { emptyList<String>() }
        // عند تعديل مستخدم: النواقص دون "الصورة الشخصية"، وعند الإنشاء لا نواقص
        val effectiveMiss = if (userId > 0)
            miss.filter { it != "الصورة الشخصية" } else emptyList()
        val empFields = EmpCardFields(ctx, ui, emp, missing = effectiveMiss)
        root.addView(FormHelper.card(ctx, Tr.t("🪪 بطاقة الموظف (إجبارية)"), {
            // تنبيه صريح: الحساب يبقى موقوفًا حتى تُستوفَى الحقول
            if (userId > 0 && miss.isNotEmpty()) {
                // The warning lists the unfiltered items, including the personal photo, even
                // though the card fields received the filtered list.
                addView(ui.tv(
                    Tr.t("🔒 الحساب موقوف حتى تكتمل البطاقة — ناقص: " + miss.joinToString("، ")),
                    12.5f, ui.bad, true).apply { setPadding(0, 0, 0, ui.dp(6)) })
            }
            addView(empFields.view)
            addView(ui.tv(Tr.t(
                "الصورة الشخصية يرفعها الموظف من «ملفي الشخصي» عند أول دخول، " +
                "ويبقى حسابه موقوفًا حتى يرفعها."),
                11.5f, ui.t2).apply { setPadding(0, ui.dp(10), 0, 0) })
        }))

        // ── سيارة العمل ──
        // اختيار منبثق (نظام أندرويد)
        fun vLabel() = vehicles.firstOrNull { it.id == vehicleId }
            ?.let { "🚑 ${it.number} — ${it.city ?: ""}${if (it.vehicleType == "icu") " (ICU)" else ""}" }
            ?: Tr.t("— بدون سيارة —")
        // The label searches all vehicles, so an assigned inactive vehicle still shows its number.
        // An id not found in the list shows the no-vehicle text.
        val vPick = ui.tv(vLabel() + "  ⌄", 14f, Color.parseColor("#0F1D45"), true).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ui.rounded(Color.WHITE, 12, Color.parseColor("#E2E8F0"))
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            minHeight = ui.dp(48)
            setOnClickListener {
                // Only active vehicles are offered, after a leading "none" entry with id 0. If
                // vehicleId is an inactive vehicle, for example 7, indexOfFirst returns -1 and no
                // item is preselected.
                val active = vehicles.filter { it.isActive }
                val opts = listOf<Pair<Int?, String>>(0 to Tr.t("— بدون سيارة —")) +
                    active.map { vv ->
                        vv.id to "🚑 ${vv.number} — ${vv.city ?: ""}${if (vv.vehicleType == "icu") " (ICU)" else ""}"
                    }
                AlertDialog.Builder(ctx).setTitle(Tr.t("سيارة العمل"))
                    .setSingleChoiceItems(
                        opts.map { it.second }.toTypedArray(),
                        opts.indexOfFirst { it.first == vehicleId }
                    ) { d, w ->
                        vehicleId = opts[w].first ?: 0
                        text = vLabel() + "  ⌄"; d.dismiss()
                    }
                    .setNegativeButton(Tr.t("إلغاء"), null).show()
            }
        }
        // This value is always sent as city, whether or not a vehicle is chosen.
        val fallbackCity = FormHelper.field(ctx,
            Tr.t("المدينة / الفرع (إن لم تُربط سيارة)"), EmpCardFields.s(user, "city"))
        root.addView(FormHelper.card(ctx, Tr.t("🚑 سيارة العمل"), {
            addView(vPick); addView(fallbackCity)
        }))

        // ── الصلاحيات ──
        val cbCanRead = CheckBox(ctx).apply {
            text = Tr.t("قراءة")
            isChecked = jsonBool(user, "can_read", true)
        }
        val cbCanWrite = CheckBox(ctx).apply {
            text = Tr.t("إضافة")
            isChecked = jsonBool(user, "can_write", true)
        }
        val cbCanEdit = CheckBox(ctx).apply {
            text = Tr.t("تعديل")
            isChecked = jsonBool(user, "can_edit", true)
        }
        val cbCanDelete = CheckBox(ctx).apply {
            text = Tr.t("حذف")
            isChecked = jsonBool(user, "can_delete", false)
        }
        val cbActive = CheckBox(ctx).apply {
            text = Tr.t("حساب نشط")
            isChecked = jsonBool(user, "is_active", true)
        }
        root.addView(FormHelper.card(ctx, Tr.t("🔐 الصلاحيات")) {
            addView(FormHelper.row(cbCanRead, cbCanWrite)); addView(FormHelper.row(cbCanEdit, cbCanDelete)); addView(cbActive)
        })

        view.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener {
            if (saving) return@setOnClickListener
            val un = username.text.toString().trim()
            val pw = password.text.toString()
            // Username and password rules apply only in create mode. The pattern needs at least
            // one ASCII letter, digit or underscore, so "ali_1" passes and "ali-1" fails.
            if (userId == 0 && !un.matches(Regex("^[a-zA-Z0-9_]+$"))) {
                toast(Tr.t("اسم المستخدم: حروف إنجليزية وأرقام فقط")); return@setOnClickListener
            }
            // The password is not trimmed: "abc" is rejected and "abcd" is accepted.
            if (userId == 0 && pw.length < 4) {
                toast(Tr.t("كلمة المرور مطلوبة (4 أحرف على الأقل)")); return@setOnClickListener
            }
            // The employee card is checked only after the account fields pass; a non-null result
            // is the message to show.
            val err = empFields.validate()
            if (err != null) { toast(Tr.t("⚠️ بطاقة الموظف: $err")); return@setOnClickListener }
            // The body starts from the employee-card fields, so any account key added below with
            // the same name would replace that field's value.
            val body = empFields.collect()
            body.addProperty("role", if (role.selectedItem == Tr.t("مدير")) "admin" else "user")
            body.addProperty("vehicle_id", vehicleId)
            body.addProperty("city", fallbackCity.text.toString().trim())
            body.addProperty("can_read", cbCanRead.isChecked)
            body.addProperty("can_write", cbCanWrite.isChecked)
            body.addProperty("can_edit", cbCanEdit.isChecked)
            body.addProperty("can_delete", cbCanDelete.isChecked)
            body.addProperty("is_active", cbActive.isChecked)
            if (pw.isNotEmpty()) body.addProperty("password", pw)
            if (userId == 0) body.addProperty("username", un)

            saving = true
            // A successful response shows a toast and returns to the previous screen. An HTTP
            // error shows the server's message and an exception shows a connection error. The
            // finally block clears saving in every case, including cancellation.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val r = if (userId > 0)
                        ApiClient.get().updateUserRaw(userId, body)
                    else
                        ApiClient.get().createUserRaw(body)
                    if (r.isSuccessful) {
                        toast(Tr.t(if (userId > 0) "✅ تم حفظ المستخدم وبطاقته" else "✅ تم إنشاء المستخدم وبطاقة الموظف"))
                        parentFragmentManager.popBackStack()
                    } else toast("❌ ${ApiClient.errorMessage(r)}")
                } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) {
                    toast(Tr.t("تعذّر الاتصال بالسيرفر"))
                } finally { saving = false }
            }
        }
    }

    /**
     * Skipped when the fragment is detached, since a request can finish after the user has left
     * the screen.
     */
    private fun toast(t: String) {
        if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_LONG).show()
    }
}
