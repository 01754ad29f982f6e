/*
 * Shows the vehicle fleet screen. It fetches a vehicles overview from the API, draws a monthly
 * totals header, and lists vehicle cards grouped by city, filtered by a search text and a status
 * segment. load() is the only method that fetches. It stores the response in data, and renderHero
 * and renderList redraw from that cached value, so search and segment changes filter locally
 * without a network call. Admin chips on each card call openEditor, toggle or confirmDelete, and
 * each successful change calls load() again. The view fields are lateinit and set in onCreateView,
 * so every render and load call depends on that having run first.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.VehicleStat
import com.mimetia.sos.data.models.VehiclesOverview
import kotlinx.coroutines.launch

/**
 * أسطول السيارات: ملخص شهري إجمالي + بطاقة لكل سيارة (أداؤها، مصروفها، طاقمها)
 * + تعديل/إيقاف/حذف للأدمن.
 */
class VehiclesFragment : Fragment() {

    /**
     * Vertical right-to-left container inside the scroll view. It holds, in order, the hero box,
     * the add button, the search card, the progress bar and the list.
     */
    private lateinit var root: LinearLayout
    /**
     * Cleared and refilled by renderHero after each successful load that has totals.
     */
    private lateinit var heroBox: LinearLayout
    /**
     * Rebuilt by renderSeg every time the filter changes, so the selected key is redrawn.
     */
    private lateinit var segBox: LinearLayout
    /**
     * Holds either the city-grouped cards or a single message from showMsg. Every render clears it
     * first.
     */
    private lateinit var listBox: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Assigned from the fragment's context in onCreateView before any other view is built, because
     * all later builders and sizes go through it.
     */
    private lateinit var ui: FleetUi

    /**
     * Last successful response body. It is null until the first load succeeds, and while it is
     * null, renderHero and renderList return early. Search and segment changes reuse it without
     * refetching.
     */
    private var data: VehiclesOverview? = null
    /**
     * Keys must match those passed in renderSeg. An unknown key falls to the else branch in
     * renderList and shows every vehicle.
     */
    private var segmentFilter = "all"     // all / on / off / icu
    /**
     * Stored trimmed and lowercased so renderList can compare it against the lowercased vehicle
     * text.
     */
    private var searchQuery = ""

    /**
     * The safe cast yields null when the host activity is a different type or detached, so the
     * crew chip's call is then skipped.
     */
    private val main get() = activity as? MainActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        ui = FleetUi(ctx)

        // The swipe layout wraps the scroll view and is the view returned, so a pull gesture
        // anywhere on the screen triggers load().
        swipe = SwipeRefreshLayout(ctx).apply { setColorSchemeColors(ui.pri) }
        val scroll = NestedScrollView(ctx).apply { setBackgroundColor(ui.bg) }
        root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(80))
        }
        scroll.addView(root)
        swipe.addView(scroll)

        heroBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(heroBox)

        // زر إضافة سيارة
        root.addView(
            TextView(ctx).apply {
                text = "➕  إضافة سيارة"
                textSize = 15f
                typeface = ui.font(true)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = ui.rounded(ui.bad, 14)
                // Passing null puts openEditor in create mode. Its title and its choice of
                // createVehicle over updateVehicle both branch on that null.
                setOnClickListener { openEditor(null) }
            },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)).apply { topMargin = ui.dp(10) },
        )

        // بحث + فلاتر
        val searchCard = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(Color.WHITE, 14, ui.line)
            setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
            layoutParams = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(10) }
        }
        val search = EditText(ctx).apply {
            hint = "ابحث برقم السيارة أو الموديل أو المدينة أو المسعف"
            textSize = 14f; typeface = ui.font(false); setSingleLine(true)
            background = ui.rounded(ui.bg, 12, ui.line)
            setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, af: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable becomes an empty string, which renderList treats as no
                    // search at all.
                    searchQuery = s?.toString()?.trim()?.lowercase().orEmpty()
                    // renderList returns early while data is null, so text typed before the first
                    // load is only stored and applied later.
                    renderList()
                }
            })
        }
        searchCard.addView(search, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(46)))
        segBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        searchCard.addView(segBox)
        root.addView(searchCard)
        // Called only after segBox exists. It draws the default "all" selection.
        renderSeg()

        progress = ProgressBar(ctx).apply {
            // Hidden until load() shows it, and hidden again in load's finally block.
            visibility = View.GONE
            layoutParams = ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui.dp(16) }
        }
        root.addView(progress)
        listBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(listBox, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = ui.dp(6) })

        swipe.setOnRefreshListener { load() }
        return swipe
    }

    /**
     * The first fetch starts here because load() uses viewLifecycleOwner, which is available only
     * once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = load()

    // ========= الفلاتر =========
    private fun renderSeg() {
        segBox.removeAllViews()
        segBox.addView(
            ui.segment(
                listOf("all" to "الكل", "on" to "نشطة", "off" to "متوقفة", "icu" to "ICU"),
                segmentFilter,
            ) { segmentFilter = it; renderSeg(); renderList() },
        )
    }

    // ========= التحميل =========
    fun load() {
        // Without a host, the views and viewLifecycleOwner must not be touched, so nothing is
        // started.
        if (!isAdded) return
        progress.visibility = View.VISIBLE
        // The coroutine is scoped to the view lifecycle, so destroying the view cancels an
        // in-flight request.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getVehiclesOverview()
                if (resp.isSuccessful) {
                    // If the body is null, data becomes null and both render calls return early,
                    // so the previous list stays on screen.
                    data = resp.body(); renderHero(); renderList()
                } else if (resp.code() == 403) {
                    showMsg("لا تملك صلاحية عرض السيارات")
                } else showMsg("تعذّر التحميل (${resp.code()})")
            } catch (e: Exception) {
                showMsg("تعذّر التحميل — تحقق من الاتصال")
            } finally { if (isAdded) {
                // Runs after success, error or exception alike. The isAdded check keeps it from
                // touching views after detach, and it also stops the swipe spinner.
                progress.visibility = View.GONE; swipe.isRefreshing = false
            } }
        }
    }

    /**
     * Replaces the whole list with one centered message. It is used for load errors and for empty
     * results.
     */
    private fun showMsg(t: String) {
        if (!isAdded) return
        listBox.removeAllViews()
        listBox.addView(
            ui.tv(t, 14f, ui.t2).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(30), 0, ui.dp(30)) },
        )
    }

    // ========= الهيدر =========
    private fun renderHero() {
        // Both data and its totals must be present; otherwise the previous hero is left unchanged.
        val d = data ?: return
        val t = d.totals ?: return
        heroBox.removeAllViews()
        // Can be negative. For example, revenue 5000 and expenses 7000 give -2000, which is passed
        // to money unchanged.
        val net = t.revenueMonth - t.expensesMonth
        heroBox.addView(
            ui.hero(
                "🚑 أسطول السيارات — هذا الشهر",
                "${t.vehicles} سيارة",
                "${t.active} نشطة • ${t.icu} ICU • ${t.casesMonth} حالة هذا الشهر",
            ).also { v ->
                v.addView(
                    ui.heroTiles(
                        listOf(
                            "الإيراد" to ui.money(t.revenueMonth),
                            "المصروف" to ui.money(t.expensesMonth),
                            "الصافي" to ui.money(net),
                        ),
                    ),
                )
            },
        )
    }

    // ========= القائمة =========
    private fun renderList() {
        val d = data ?: return
        if (!isAdded) return
        listBox.removeAllViews()
        // A vehicle passes when the query is empty, or when its number, model, city and crew names
        // joined with spaces and lowercased contain the query, and it also matches the segment.
        // For example, the query "12" matches number "7-1234-95". A null model or city adds only
        // an empty piece.
        val list = d.vehicles.filter { v ->
            (searchQuery.isEmpty() ||
                listOf(v.number, v.model ?: "", v.city ?: "", v.crew.joinToString(" ") { it.name })
                    .joinToString(" ").lowercase().contains(searchQuery)) &&
                when (segmentFilter) {
                    "on" -> v.isActive
                    "off" -> !v.isActive
                    "icu" -> v.vehicleType == "icu"
                    else -> true
                }
        }
        if (list.isEmpty()) {
            // Separates a fleet with no vehicles from filters that matched none.
            showMsg(if (d.vehicles.isEmpty()) "لا توجد سيارات بعد — أضف أول سيارة" else "لا توجد سيارات مطابقة")
            return
        }
        // groupBy keeps the order in which cities first appear, and null or blank cities share one
        // fallback group. Each header shows its group size; for example, three vehicles in one
        // city show "• 3".
        list.groupBy { it.city?.takeIf { c -> c.isNotBlank() } ?: "غير محددة" }.forEach { (city, vs) ->
            listBox.addView(
                ui.tv("📍 $city  •  ${vs.size}", 13.5f, ui.pri, true)
                    .apply { setPadding(ui.dp(4), ui.dp(10), ui.dp(4), ui.dp(6)) },
            )
            // Cards are added directly under their city header, so the list is flat and contains
            // no nested containers.
            vs.forEach { listBox.addView(card(it)) }
        }
    }

    // ========= بطاقة سيارة (الغنية) =========
    private fun card(v: VehicleStat): View {
        val ctx = requireContext()
        // Inactive vehicles are drawn at 75% opacity.
        val c = ui.card().apply { if (!v.isActive) alpha = 0.75f }
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val icon = TextView(ctx).apply {
            // Only the exact string "icu" selects the ICU icon, colors and tag. Any other type
            // value is shown as a regular vehicle.
            text = if (v.vehicleType == "icu") "🏥" else "🚑"
            textSize = 22f
            gravity = Gravity.CENTER
            background = ui.rounded(Color.parseColor(if (v.vehicleType == "icu") "#FDECEC" else "#E7F5EC"), 12)
        }
        top.addView(icon, ui.lp(ui.dp(46), ui.dp(46)).apply { marginEnd = ui.dp(10) })
        val name = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        name.addView(ui.tv(v.number, 17f, ui.ink, true))
        // A null or blank model shows a dash.
        name.addView(ui.tv(v.model?.takeIf { it.isNotBlank() } ?: "—", 12.5f, ui.t2))
        // Zero width with weight 1 lets the name column take all the space left between the icon
        // and the two tags.
        top.addView(name, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(ui.tag(if (v.vehicleType == "icu") "ICU" else "عادية",
            if (v.vehicleType == "icu") "#DC2626" else "#15803D",
            if (v.vehicleType == "icu") "#FDECEA" else "#E7F5EC"))
        top.addView(ui.tag(if (v.isActive) "نشطة" else "متوقفة",
            if (v.isActive) "#065F46" else "#6B7280",
            if (v.isActive) "#D1FAE5" else "#F3F4F6"))
        c.addView(top)

        // أربع إحصائيات
        c.addView(
            ui.statsRow(
                listOf(
                    Triple("حالات الشهر", v.casesMonth.toString(), ui.ink),
                    Triple("الإيراد", ui.num(v.revenueMonth), ui.ok),
                    Triple("المصروف", ui.num(v.expensesMonth), ui.bad),
                    Triple("الصافي", ui.num(v.netMonth), if (v.netMonth >= 0) ui.ok else ui.bad),
                ),
            ),
        )

        // الطاقم
        c.addView(ui.tv("👥 الطاقم المرتبط", 11.5f, Color.parseColor("#94A3B8"), true)
            .apply { setPadding(0, ui.dp(10), 0, ui.dp(4)) })
        if (v.crew.isEmpty()) {
            c.addView(ui.tv("لا يوجد مسعفون مرتبطون", 12.5f, Color.parseColor("#94A3B8")))
        } else {
            // Crew names scroll horizontally instead of wrapping, so a long crew keeps the card
            // height fixed.
            c.addView(HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    v.crew.forEach { m ->
                        addView(
                            ui.tv("👤 ${m.name}", 12f, ui.ink, true).apply {
                                background = ui.rounded(ui.bg, 20)
                                setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4))
                            },
                            ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                .apply { marginEnd = ui.dp(5) },
                        )
                    }
                })
            })
        }

        // تذييل
        c.addView(
            ui.tv(
                listOfNotNull(
                    "📋 ${v.casesTotal} حالة إجمالًا",
                    v.fuelMonth.takeIf { it > 0 }?.let { "⛽ " + ui.money(it) },
                    v.maintMonth.takeIf { it > 0 }?.let { "🔧 " + ui.money(it) },
                    "🕒 آخر حالة: ${v.lastCase ?: "—"}",
                    "✅ آخر فحص: ${v.lastCheck ?: "—"}",
                ).joinToString("   "),
                11.5f, ui.t2,
            ).apply { setPadding(0, ui.dp(8), 0, 0) },
        )

        // إجراءات (الأدمن)
        if (data?.isAdmin == true) {
            val acts = HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false
                layoutParams = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = ui.dp(10) }
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    addView(
                        ui.chip("✏️ تعديل", "#1D4ED8", "#E8EEFC") { openEditor(v) },
                    )
                    addView(
                        ui.chip("👥 الطاقم", "#374151", "#EEF0F4") {
                            // Crew editing opens as a web page whose path is built from the
                            // vehicle id.
                            main?.openWebPage("/vehicles/${v.id}/edit", "👥 طاقم السيارة ${v.number}")
                        },
                    )
                    addView(
                        ui.chip(if (v.isActive) "⏸ إيقاف" else "▶️ تفعيل", "#374151", "#EEF0F4") {
                            toggle(v)
                        },
                    )
                    addView(
                        ui.chip("🗑 حذف", "#DC2626", "#FDECEC") { confirmDelete(v) },
                    )
                })
            }
            c.addView(acts)
        }
        return c
    }

    // ========= إجراءات السيارة =========
    private fun toggle(v: VehicleStat) {
        // The context is captured before launching so the Toasts after the request use it.
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().toggleVehicle(v.id)
                if (resp.isSuccessful) {
                    // The server message is preferred. The fallback text depends on the state
                    // before the toggle; for example, an active vehicle gets the stopped message.
                    Toast.makeText(ctx, resp.body()?.message ?: if (v.isActive) "تم إيقاف السيارة" else "تم تفعيل السيارة", Toast.LENGTH_LONG).show()
                    // Reloads so the card's state, tags and chip label reflect the server.
                    load()
                }
                else Toast.makeText(ctx, "حدث خطأ (${resp.code()})", Toast.LENGTH_LONG).show()
            } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { Toast.makeText(ctx, "حدث خطأ في الاتصال", Toast.LENGTH_LONG).show() }
        }
    }

    private fun confirmDelete(v: VehicleStat) {
        val ctx = requireContext()
        // Adds a warning line when casesTotal is above zero. For example, 4 linked cases adds a
        // line suggesting deactivation instead of deletion.
        val msg = "لا يمكن التراجع عن الحذف.${if (v.casesTotal > 0)
            "\nمرتبط بها ${v.casesTotal} حالة — يُفضّل إيقافها بدل الحذف." else ""}"
        val b = AlertDialog.Builder(ctx)
            .setTitle("حذف سيارة ${v.number}؟")
            .setMessage(msg)
            .setPositiveButton("حذف") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().deleteVehicle(v.id)
                        if (r.isSuccessful) { Toast.makeText(ctx, "تم حذف السيارة", Toast.LENGTH_LONG).show(); load() }
                        else Toast.makeText(ctx, r.errorBody()?.string()?.ifBlank { "لم يُحذف" } ?: "لم يُحذف", Toast.LENGTH_LONG).show()
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { Toast.makeText(ctx, "حدث خطأ في الاتصال", Toast.LENGTH_LONG).show() }
                }
            }
        // The stop-instead option is offered only for active vehicles. It calls toggle, which for
        // an active vehicle deactivates it.
        if (v.isActive) b.setNeutralButton("إيقاف بدلًا") { _, _ -> toggle(v) }
        b.setNegativeButton("إلغاء", null).show()
    }

    private fun openEditor(v: VehicleStat?) {
        val ctx = requireContext()
        val pad = ui.dp(18)
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, ui.dp(8), pad, 0)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        fun label(t: String) = ui.tv(t, 13f, ui.t2, true).apply { setPadding(0, ui.dp(10), 0, ui.dp(2)) }
        // Starts from the edited vehicle's type, or "normal" for a new one. The segment callback
        // updates it, and the save handler reads it when building the body.
        var type = v?.vehicleType ?: "normal"
        val typeBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        fun renderType() {
            typeBox.removeAllViews()
            typeBox.addView(
                ui.segment(listOf("normal" to "🚑 عادية", "icu" to "🏥 ICU"), type) { type = it; renderType() },
            )
        }
        renderType()
        // Suggestions come from the non-blank cities of loaded vehicles, without duplicates. The
        // list is empty while data is null.
        val cities = data?.vehicles?.mapNotNull { it.city?.takeIf { c -> c.isNotBlank() } }?.distinct().orEmpty()
        val cityInput = AutoCompleteTextView(ctx).apply {
            hint = "المدينة / الفرع"; textSize = 15f; setSingleLine(true); setText(v?.city ?: "")
            // Suggestions appear after the first typed character.
            threshold = 1
            setAdapter(
                ArrayAdapter(
                    ctx, android.R.layout.simple_dropdown_item_1line, cities,
                ),
            )
        }
        val numberInput = EditText(ctx).apply {
            hint = "مثال: 7-1234-95"; textSize = 17f; typeface = ui.font(true); setSingleLine(true)
            setText(v?.number ?: "")
        }
        val modelInput = EditText(ctx).apply {
            hint = "مثال: مرسيدس سبرينتر 2019"; textSize = 15f; setSingleLine(true)
            setText(v?.model ?: "")
        }
        val activeSwitch = Switch(ctx).apply {
            text = "السيارة نشطة"; textSize = 15f; typeface = ui.font(true)
            // New vehicles default to active.
            isChecked = v?.isActive ?: true
            setPadding(0, ui.dp(12), 0, 0)
        }
        form.addView(label("رقم السيارة")); form.addView(numberInput)
        form.addView(label("النوع")); form.addView(typeBox)
        form.addView(label("المدينة")); form.addView(cityInput)
        form.addView(label("الموديل")); form.addView(modelInput)
        form.addView(activeSwitch)

        val dlg = AlertDialog.Builder(ctx)
            .setTitle(if (v == null) "🚑 سيارة جديدة" else "✏️ تعديل سيارة ${v.number}")
            .setView(ScrollView(ctx).apply { addView(form) })
            .setPositiveButton("حفظ", null)
            .setNegativeButton("إلغاء", null)
            .create()
        // Blocks repeated saves while a request is in flight. Failure resets it so the user can
        // retry, and success dismisses the dialog.
        var busy = false
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (busy) return@setOnClickListener
                val num = numberInput.text.toString().trim()
                // Only the number is required. When it is empty, an error is set on the field and
                // no request is sent.
                if (num.isEmpty()) { numberInput.error = "أدخل رقم السيارة"; return@setOnClickListener }
                // City and model are sent as trimmed strings, possibly empty, rather than being
                // omitted.
                val body = JsonObject().apply {
                    addProperty("number", num)
                    addProperty("vehicle_type", type)
                    addProperty("city", cityInput.text.toString().trim())
                    addProperty("model", modelInput.text.toString().trim())
                    addProperty("is_active", activeSwitch.isChecked)
                }
                busy = true
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // A null vehicle creates a new record; otherwise the vehicle with this id
                        // is updated.
                        val r =
                            if (v == null) ApiClient.get().createVehicle(body)
                            else ApiClient.get().updateVehicle(v.id, body)
                        if (r.isSuccessful) {
                            // The dialog is dismissed before reloading so the refreshed list shows
                            // the saved values.
                            Toast.makeText(ctx, r.body()?.message ?: "تم الحفظ", Toast.LENGTH_LONG).show(); dlg.dismiss(); load()
                        } else {
                            busy = false
                            Toast.makeText(ctx, r.errorBody()?.string()?.ifBlank { "تعذّر الحفظ" } ?: "تعذّر الحفظ", Toast.LENGTH_LONG).show()
                        }
                    } catch (_: Exception) { busy = false; Toast.makeText(ctx, "حدث خطأ في الاتصال", Toast.LENGTH_LONG).show() }
                }
            }
        }
        dlg.show()
    }
}
