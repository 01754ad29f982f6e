/*
 * Builds the admin security screen in code. load() fetches the status on each refresh, keeps it in
 * data and passes it to render(), which rebuilds every card inside col. Only the events card is
 * redrawn without a new request: eventsDrawChips() and drawEvents() read the cached data together
 * with the filter and shown fields. Lock, unlock and unblock each go through a confirmation dialog
 * into act(), which runs the given suspend call in the view's lifecycle scope. onCreateView must
 * run before load() or render(), because both use the views it creates.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.SecData
import com.mimetia.sos.data.models.SecEvent
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * لوحة الأمان (للمدير): حالة النظام وإيقافه/تشغيله، إحصاءات الأسبوع، العناوين المحظورة مع فكّ
 * الحظر، أكثر العناوين نشاطًا، وسجل الأحداث مع مرشّح الخطورة.
 */
class SecurityFragment : Fragment() {

    private lateinit var ui: FleetUi
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var col: LinearLayout
    /**
     * Replaced on every render(), so drawEvents() always writes into the box of the most recent
     * events card.
     */
    private lateinit var eventsBox: LinearLayout
    /**
     * Last successful response, kept so the chips and the events list can redraw without another
     * request. It is null until the first load succeeds, and the redraw helpers return early while
     * it is null.
     */
    private var data: SecData? = null

    /** مرشّح الأحداث: all / high / medium / low. */
    var filter = "all"
    /** عدد الأحداث المعروضة حاليًا (يزيد 25 مع «عرض المزيد»). */
    var shown = 25

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext(); ui = FleetUi(ctx)
        swipe = SwipeRefreshLayout(ctx).apply { setColorSchemeColors(ui.pri) }
        col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = Tr.dir
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(40))
        }
        // The scroll view sits inside the SwipeRefreshLayout, so pull-to-refresh triggers only
        // when the content is scrolled to the top.
        swipe.addView(NestedScrollView(ctx).apply { setBackgroundColor(ui.bg); addView(col) })
        swipe.setOnRefreshListener { load() }
        return swipe
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The spinner is switched on by hand for the first load, because it only appears by itself
        // when the user pulls. load() turns it off again in its finally block.
        swipe.isRefreshing = true
        load()
    }

    fun toast(t: String) { if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_LONG).show() }

    /** رسالة الخطأ من جسم الرد (message ثم msg)، أو null. */
    fun msgOf(r: Response<*>): String? = try {
        // errorBody() can be read only once. A missing body becomes an empty string, which is not
        // a JSON object, so the catch returns null, the same as for malformed JSON.
        val o = JsonParser.parseString(r.errorBody()?.string() ?: "").asJsonObject
        (o.get("message") ?: o.get("msg"))?.asString?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    fun load() {
        // The request is tied to the view's lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().getSecurityStatus()
                // The fragment may have been detached while the request was in flight, and
                // touching views or the context after that would fail.
                if (!isAdded) return@launch
                val d = r.body()
                // A success with a null body also takes the error branch. A 403 gets the
                // permission message, and any other code is shown in the text; for example, 500
                // gives «تعذّر التحميل (500)».
                if (r.isSuccessful && d != null) { data = d; render(d) }
                else { col.removeAllViews(); col.addView(note(Tr.t(if (r.code() == 403) "لا تملك صلاحية الأمان" else "تعذّر التحميل (${r.code()})"))) }
            } catch (_: Exception) {
                // Network or parsing exceptions replace the whole column with a single connection
                // note.
                if (isAdded) { col.removeAllViews(); col.addView(note(Tr.t("تعذّر التحميل — تحقق من الاتصال"))) }
            } finally { if (isAdded) swipe.isRefreshing = false }
        }
    }

    private fun act(okMsg: String, call: suspend () -> Response<JsonObject>) {
        // Each action runs in its own coroutine in the view's lifecycle scope, and okMsg and the
        // call are handed to SecurityAction together.
        viewLifecycleOwner.lifecycleScope.launch { SecurityAction(this@SecurityFragment, okMsg, call).execute() }
    }

    private fun note(t: String) = ui.tv(t, 13f, ui.t2).apply {
        gravity = Gravity.CENTER; setPadding(ui.dp(12), ui.dp(18), ui.dp(12), ui.dp(18))
    }

    private fun render(d: SecData) {
        val ctx = requireContext()
        // Every render starts from an empty column, so repeated loads never stack duplicate cards.
        col.removeAllViews()

        // ── الحالة العامة
        val (lvlText, lvlSub) = when (d.level) {
            "ok" -> Tr.t("🟢 الوضع آمن") to Tr.t("لا نشاط خطير في آخر 7 أيام")
            "high", "danger", "bad" -> Tr.t("🔴 خطر مرتفع") to Tr.t("أحداث عالية الخطورة تحتاج المراجعة")
            else -> Tr.t("🟡 نشاط يستحق الانتباه") to Tr.t("راجع الأحداث والعناوين أدناه")
        }
        // «ok» maps to green, and «high», «danger» and «bad» map to red. Any other level,
        // including a blank or unknown one, falls back to the yellow attention text.
        val hero = ui.hero(Tr.t("🛡️ الأمان"), lvlText, lvlSub)
        hero.addView(ui.heroTiles(listOf(
            Tr.t("أحداث") to d.stats.total.toString(),
            Tr.t("خطيرة 7أ") to d.stats.high7d.toString(),
            Tr.t("فشل دخول 24س") to d.stats.fails24h.toString())))
        col.addView(hero)
        col.addView(ui.statsRow(listOf(
            Triple(Tr.t("متوسطة 7أ"), d.stats.medium7d.toString(), ui.warn),
            Triple(Tr.t("فشل دخول 7أ"), d.stats.fails7d.toString(), ui.ink),
            Triple(Tr.t("تخمين 7أ"), d.stats.brute7d.toString(), ui.bad),
            Triple(Tr.t("محاولات محظورة"), d.stats.blockedHits7d.toString(), ui.ink))))
        // The «since» line is added only when the server sends a non-blank value.
        if (d.stats.since.isNotBlank())
            col.addView(ui.tv(Tr.t("منذ ${d.stats.since}"), 11f, ui.t2).apply { setPadding(0, ui.dp(4), 0, 0) })

        // ── قفل النظام
        val lockCard = ui.card().apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) } }
        // When locked, the card offers unlock only if canUnlock is set. Otherwise it shows
        // unlockBlock, or nothing more if that text is blank. When running, the lock button
        // appears only for admins.
        if (d.locked) {
            lockCard.addView(ui.tv(Tr.t(if (d.isFinancial) "🔒 النظام موقوف (مالي)" else "🔒 النظام موقوف"), 15f, ui.bad, true))
            d.lockInfo?.let { li ->
                if (li.reason.isNotBlank()) lockCard.addView(ui.tv(Tr.t("السبب: ${li.reason}"), 12.5f, ui.ink))
                if (li.time.isNotBlank()) lockCard.addView(ui.tv(li.time, 11.5f, ui.t2))
            }
            if (d.canUnlock) lockCard.addView(button(Tr.t("🔓 تشغيل النظام"), ui.ok) { confirmUnlock() })
            else if (d.unlockBlock.isNotBlank()) lockCard.addView(ui.tv(d.unlockBlock, 12f, ui.warn).apply { setPadding(0, ui.dp(8), 0, 0) })
        } else {
            lockCard.addView(ui.tv(Tr.t("🔓 النظام يعمل"), 15f, ui.ok, true))
            lockCard.addView(ui.tv(Tr.t("الإيقاف يمنع جميع المستخدمين من الدخول حتى إعادة التشغيل"), 12f, ui.t2))
            if (d.admin) lockCard.addView(button(Tr.t("🔒 إيقاف النظام"), ui.bad) { lockDialog(d) })
        }
        col.addView(lockCard)

        // ── آخر 7 أيام
        if (d.days.isNotEmpty()) {
            val card = ui.card().apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) } }
            card.addView(ui.tv(Tr.t("📊 الأحداث يوميًا"), 14f, ui.ink, true))
            // Bar heights scale against the busiest day, with a floor of 1 so all-zero weeks don't
            // divide by zero. For example, with maxPx 270, a busiest total of 8 and a day with 3
            // high events, that segment is 270*3/8 = 101 px, because the division is integer.
            val mx = d.days.maxOf { it.high + it.medium + it.low }.coerceAtLeast(1)
            val maxPx = ui.dp(90)
            val bars = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
            val labels = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            d.days.forEach { day ->
                val stack = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
                // Segments are added high first, so high ends up on top of each stack. A zero
                // count adds no view, so a day with no events leaves an empty slot.
                listOf(day.high to ui.bad, day.medium to ui.warn, day.low to Color.parseColor("#94A3B8")).forEach { (n, clr) ->
                    if (n > 0) stack.addView(View(ctx).apply { setBackgroundColor(clr) }, ui.lp(ui.dp(14), maxPx * n / mx))
                }
                // Each day gets weight 1 and a fixed maxPx height. The labels row below also gives
                // each day weight 1, so every label lines up under its bar.
                bars.addView(stack, ui.lp(0, maxPx, 1f))
                // Only today's label is bold and uses the darker ink color.
                labels.addView(ui.tv(day.lbl, 10f, if (day.today) ui.ink else ui.t2, day.today).apply { gravity = Gravity.CENTER }, ui.lp(0, -2, 1f))
            }
            card.addView(bars, ui.lp(-1, -2).apply { topMargin = ui.dp(8) }); card.addView(labels)
            col.addView(card)
        }

        // ── العناوين المحظورة
        val blk = ui.card().apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) } }
        // The header counts only blocks that have not expired, but the list still shows expired
        // ones, greyed out. For example, three blocks with one expired show (2) above three rows.
        blk.addView(ui.tv(Tr.t("⛔ العناوين المحظورة (${d.blocked.count { !it.expired }})"), 14f, ui.ink, true))
        // The empty message appears only when there are no blocks at all, not when every block has
        // expired.
        if (d.blocked.isEmpty()) blk.addView(ui.tv(Tr.t("لا توجد عناوين محظورة"), 12.5f, ui.t2).apply { setPadding(0, ui.dp(6), 0, 0) })
        d.blocked.forEach { b ->
            blk.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ui.dp(8), 0, ui.dp(4))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // The IP is forced left-to-right so its dots and digits keep their order
                    // inside the RTL layout.
                    addView(ui.tv(b.ip, 14f, if (b.expired) ui.t2 else ui.ink, true).apply { textDirection = View.TEXT_DIRECTION_LTR })
                    // Blank parts are dropped before joining. An expired block shows منتهي instead
                    // of its expiry date, and the expiry part is omitted when no date is given.
                    addView(ui.tv(listOf(b.reason, Tr.t("${b.count} محاولة"), b.time,
                        if (b.expired) Tr.t("منتهي") else if (b.expires.isNotBlank()) Tr.t("حتى ${b.expires}") else "")
                        .filter { it.isNotBlank() }.joinToString("  •  "), 11.5f, ui.t2))
                }, ui.lp(0, -2, 1f))
                // Only active blocks get the unblock chip.
                if (!b.expired) addView(ui.chip(Tr.t("فك الحظر"), "#15803D", "#DCFCE7") { confirmUnblock(b.ip) })
            })
        }
        col.addView(blk)

        // ── أكثر العناوين نشاطًا
        if (d.topIps.isNotEmpty()) {
            val top = ui.card().apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) } }
            top.addView(ui.tv(Tr.t("🌐 أكثر العناوين نشاطًا"), 14f, ui.ink, true))
            d.topIps.forEach { t ->
                top.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(0, ui.dp(6), 0, 0)
                    // The weighted IP text pushes the blocked tag and the count to the row's end;
                    // the IP is kept left-to-right as in the blocked list.
                    addView(ui.tv(t.ip, 13f, ui.ink, true).apply { textDirection = View.TEXT_DIRECTION_LTR }, ui.lp(0, -2, 1f))
                    if (t.blocked) addView(ui.tag(Tr.t("محظور"), "#B91C1C", "#FEE2E2"))
                    addView(ui.tv("  ${t.count}", 13f, ui.t2, true))
                })
            }
            col.addView(top)
        }

        // ── سجل الأحداث
        val ev = ui.card().apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) } }
        ev.addView(ui.tv(Tr.t("📜 سجل الأحداث"), 14f, ui.ink, true))
        val chips = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = Tr.dir }
        ev.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chips) },
            ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        eventsBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        ev.addView(eventsBox)
        col.addView(ev)
        // The chips are drawn after eventsBox is assigned, and drawEvents() needs that new box.
        eventsDrawChips(chips)
        drawEvents()
    }

    /** شرائح مرشّح الخطورة مع أعدادها؛ الشريحة المختارة بلون أساسي. */
    fun eventsDrawChips(chips: LinearLayout) {
        // Draws nothing until data has loaded.
        val d = data ?: return
        chips.removeAllViews()
        listOf("all" to Tr.t("الكل"), "high" to Tr.t("خطيرة"), "medium" to Tr.t("متوسطة"), "low" to Tr.t("عادية")).forEach { (k, l) ->
            val n = if (k == "all") d.events.size else d.events.count { it.sev == k }
            val on = k == filter
            // The selected chip is white on blue and the others are dark on grey. A tap passes the
            // chip's key and this strip to drawChips.
            chips.addView(ui.chip("$l ($n)", if (on) "#FFFFFF" else "#374151", if (on) "#1D4ED8" else "#F4F6F9") { drawChips(k, chips) })
        }
    }

    fun drawEvents() {
        val d = data ?: return
        eventsBox.removeAllViews()
        // Any filter value other than «all» must match sev exactly.
        val list = d.events.filter { filter == "all" || it.sev == filter }
        if (list.isEmpty()) { eventsBox.addView(note(Tr.t("لا توجد أحداث"))); return }
        // Shows at most shown rows. For example, 60 matching events show 25 plus «more (35)»; one
        // tap shows 50 plus «more (10)», and the next tap shows all 60 with no link.
        list.take(shown).forEach { e -> eventsBox.addView(eventRow(e)) }
        if (list.size > shown) eventsBox.addView(ui.tv(Tr.t("⬇️ عرض المزيد (${list.size - shown})"), 13.5f, ui.pri, true).apply {
            gravity = Gravity.CENTER; setPadding(0, ui.dp(12), 0, ui.dp(6))
            setOnClickListener { shown += 25; drawEvents() }
        })
    }

    private fun eventRow(e: SecEvent): View {
        val ctx = requireContext()
        // Severities other than high and medium use the same grey colors as low.
        val (fg, bg) = when (e.sev) { "high" -> "#B91C1C" to "#FEE2E2"; "medium" -> "#B45309" to "#FEF3C7"; else -> "#475569" to "#F1F5F9" }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ui.dp(8), 0, ui.dp(8))
            // A blank icon falls back to a bullet inside a 34 dp rounded square tinted for the
            // severity.
            addView(ui.tv(e.icon.ifBlank { "•" }, 16f).apply { gravity = Gravity.CENTER; background = ui.rounded(Color.parseColor(bg), 10) },
                ui.lp(ui.dp(34), ui.dp(34)).apply { marginEnd = ui.dp(10) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // When the label is blank, the raw type is shown instead.
                addView(ui.tv(e.label.ifBlank { e.type }, 13.5f, Color.parseColor(fg), true))
                if (e.msg.isNotBlank()) addView(ui.tv(e.msg, 12f, ui.ink).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                addView(ui.tv(listOf(e.ip, e.time).filter { it.isNotBlank() }.joinToString("  •  "), 11f, ui.t2))
            }, ui.lp(0, -2, 1f))
        }
    }

    /**
     * Creates a full-width, 44 dp tall tappable label with white text on the given color.
     */
    private fun button(t: String, color: Int, onTap: () -> Unit) = ui.tv(t, 14f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER; background = ui.rounded(color, 12)
        layoutParams = ui.lp(-1, ui.dp(44)).apply { topMargin = ui.dp(10) }
        setOnClickListener { onTap() }
    }

    /**
     * The unblock request is sent only from the positive button. The same ip is both the dialog
     * message and the argument of the call.
     */
    private fun confirmUnblock(ip: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("فك حظر العنوان؟"))
            .setMessage(ip)
            .setPositiveButton(Tr.t("فك الحظر")) { _, _ -> act(Tr.t("تم فك الحظر")) { confirmUnblockCall(ip) } }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }

    /**
     * Unlocking needs the same two steps: the card button opens this dialog, and only the positive
     * button sends the request.
     */
    private fun confirmUnlock() {
        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("تشغيل النظام؟"))
            .setMessage(Tr.t("سيتمكن جميع المستخدمين من الدخول من جديد"))
            .setPositiveButton(Tr.t("تشغيل")) { _, _ -> act(Tr.t("تم تشغيل النظام")) { confirmUnlockCall() } }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }

    /** اختيار سبب الإيقاف من القوائم الجاهزة أو كتابته، ثم الإيقاف. */
    private fun lockDialog(d: SecData) {
        val ctx = requireContext()
        val form = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0); layoutDirection = Tr.dir }
        val et = EditText(ctx).apply {
            hint = Tr.t("سبب الإيقاف"); typeface = ui.font(false); textSize = 14f
            background = ui.rounded(Color.WHITE, 12, ui.line); setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
        }
        form.addView(et, ui.lp(-1, -2))
        // Preset reasons are grouped, and a group header is shown only when its name is non-blank.
        // Tapping a preset copies it into the field, where it can still be edited.
        d.lockReasons.forEach { g ->
            if (g.group.isNotBlank()) form.addView(ui.tv(g.group, 12f, ui.t2, true).apply { setPadding(0, ui.dp(10), 0, ui.dp(4)) })
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            g.items.forEach { r -> row.addView(ui.tv("• $r", 13f, ui.pri).apply { setPadding(0, ui.dp(4), 0, ui.dp(4)); setOnClickListener { et.setText(r) } }) }
            form.addView(row)
        }
        AlertDialog.Builder(ctx)
            .setTitle(Tr.t("🔒 إيقاف النظام"))
            .setView(NestedScrollView(ctx).apply { addView(form) })
            .setPositiveButton(Tr.t("إيقاف")) { _, _ ->
                val reason = et.text.toString().trim()
                // A blank or whitespace-only reason is rejected before any request is made. The
                // reason that is sent is the trimmed text.
                if (reason.isEmpty()) { toast(Tr.t("اكتب سبب الإيقاف")); return@setPositiveButton }
                act(Tr.t("تم إيقاف النظام")) { securityLockDialogCall(reason) }
            }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }
}
