/*
 * Builds the home screen in code. onCreateView puts a vertical column inside a scroll view inside
 * a SwipeRefreshLayout. load fetches the mobile dashboard and passes the result to render, which
 * empties the column and rebuilds every section. If the request fails or the server can't be
 * reached, render(null) still draws the header, SOS button and shortcuts, with an error note
 * below. Shortcut badge counts come from a separate request in loadBadges and are cached in
 * badges, so they can be applied again each time render recreates the badge views.
 */
package com.mimetia.sos.ui.screens

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.DashCase
import com.mimetia.sos.data.models.DashData
import com.mimetia.sos.data.repository.SyncManager
import com.mimetia.sos.utils.NetworkMonitor
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.SosAlerts
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.resume

/**
 * الشاشة الرئيسية: ترحيب وحالة الاتصال، زر نداء الطوارئ (SOS)، اختصارات مع شارات المخشير
 * والمكالمات، تنبيهات المركز، مؤشرات اليوم والشهر، الأيام السبعة، توزيع الحالات، الأسطول،
 * ملخص الأمان (للمدير)، وآخر الحالات. البيانات من api/mobile/dashboard.
 */
class DashboardFragment : Fragment() {

    /**
     * Assigned in onCreateView before anything else runs; it is internal because onDialogShown
     * reads it through the fragment reference.
     */
    internal lateinit var ui: FleetUi
    private lateinit var session: SessionManager
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var col: LinearLayout
    /**
     * These three views are recreated on every render and stay null until the first render, so
     * updateConn and setBadge do nothing before then.
     */
    private var connPill: TextView? = null
    private var radioBadge: TextView? = null
    private var callsBadge: TextView? = null
    /**
     * Last badge response that was fetched successfully. markSeen reads its "<kind>_last" entries,
     * and render applies its counts again to the new badge views.
     */
    private var badges: JSONObject? = null
    /**
     * Kept so getFix can get a context without requireContext, which would throw once the fragment
     * is detached. getFix returns null if this was never set.
     */
    private var appCtx: Context? = null

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext(); ui = FleetUi(ctx); session = SessionManager(ctx); appCtx = ctx.applicationContext
        swipe = SwipeRefreshLayout(ctx).apply { setColorSchemeColors(ui.pri) }
        col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = Tr.dir
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(40))
        }
        swipe.addView(NestedScrollView(ctx).apply { setBackgroundColor(ui.bg); addView(col) })
        // A pull-to-refresh reloads both the dashboard and the badges. The first pass in
        // onViewCreated calls only load; the badges come from onResume.
        swipe.setOnRefreshListener { load(); loadBadges() }
        return swipe
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The spinner is turned on before the first load so it shows while the request runs; the
        // finally block in load turns it off.
        swipe.isRefreshing = true
        load()
        // The collection is tied to the view lifecycle, so it stops when the view is destroyed.
        // The collector is given this fragment.
        viewLifecycleOwner.lifecycleScope.launch { NetworkMonitor.isOnline.collect(ConnectivityCollector(this@DashboardFragment)) }
    }

    /**
     * Badges reload on every resume, so returning from the radio or calls screen refreshes the
     * counts. The guard lets this run only when the column exists and a view is attached.
     */
    override fun onResume() { super.onResume(); if (::col.isInitialized && view != null) loadBadges() }

    /**
     * markSeen writes its "dx_<kind>_seen" values to this file.
     */
    internal fun prefs(): SharedPreferences = requireContext().getSharedPreferences("mimetia_prefs", Context.MODE_PRIVATE)

    private fun main() = activity as? MainActivity

    fun load() {
        // Launched in the view's lifecycle scope, so leaving the screen cancels the request.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().getMobileDashboard()
                // The fragment may detach while the request is in flight; in that case nothing is
                // drawn.
                if (!isAdded) return@launch
                val d = r.body()
                // A non-success status or an empty body still renders the basic layout, followed
                // by a note that shows the HTTP status code.
                if (r.isSuccessful && d != null) render(d)
                else { render(null); col.addView(note(Tr.t("تعذّر تحميل اللوحة (${r.code()})"))) }
            } catch (_: Exception) {
                // Any thrown exception gives the same basic layout, with a note suggesting a pull
                // to refresh.
                if (isAdded) { render(null); col.addView(note(Tr.t("تعذّر الاتصال بالسيرفر — اسحب للتحديث"))) }
            } finally { if (isAdded) swipe.isRefreshing = false }
        }
    }

    private fun note(t: String) = ui.tv(t, 13f, ui.t2).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(16), 0, ui.dp(16)) }

    // ─── الشارات: جديد المخشير والمكالمات منذ آخر فتح ───
    private fun loadBadges() {
        // Trailing slashes are removed from the base URL. With no base URL or no token, no badge
        // request is made.
        val base = session.baseUrl.trimEnd('/')
        if (base.isEmpty() || session.token.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            // The fetch runs on the IO dispatcher. A null result leaves the previous counts and
            // cache untouched.
            val b = withContext(Dispatchers.IO) { fetchBadges(this@DashboardFragment, base, session) } ?: return@launch
            badges = b
            setBadge(radioBadge, b.optInt("radio")); setBadge(callsBadge, b.optInt("calls"))
        }
    }

    /**
     * A null view (before the first render) is ignored. Counts above 99 show as "99+", so 150
     * becomes "99+", and zero or negative counts hide the badge.
     */
    private fun setBadge(v: TextView?, n: Int) {
        v ?: return
        v.text = if (n > 99) "99+" else n.toString()
        v.visibility = if (n > 0) View.VISIBLE else View.GONE
    }

    /** يحفظ آخر ما شوهد ليُحسب الجديد بعده في الطلب التالي. */
    private fun markSeen(kind: String) {
        // Reads "<kind>_last" from the cached response, or -1 if there is no cache or no entry.
        // For example, kind "radio" with radio_last = 42 stores dx_radio_seen = 42. The badge is
        // cleared even when nothing is stored.
        val last = badges?.optInt("${kind}_last", -1) ?: -1
        if (last >= 0) prefs().edit().putInt("dx_${kind}_seen", last).apply()
        setBadge(if (kind == "radio") radioBadge else callsBadge, 0)
    }

    /** حالة الاتصال في شارة الرأس. */
    fun updateConn(online: Boolean) {
        // Does nothing until render has created the pill.
        connPill?.apply {
            text = Tr.t(if (online) "🟢 متصل" else "🔴 بدون اتصال")
            setTextColor(if (online) Color.parseColor("#BBF7D0") else Color.parseColor("#FECACA"))
        }
    }

    private fun render(d: DashData?) {
        val ctx = requireContext()
        // Each call rebuilds the screen from scratch, so repeated loads never stack duplicate
        // sections.
        col.removeAllViews()
        val user = session.user
        // The server's canWrite flag wins when data is present. Otherwise the session user's flag
        // is used, and a missing user or missing flag counts as allowed.
        val canWrite = d?.canWrite ?: (user?.canWrite != false)

        // ── الرأس
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(ui.side, 16); setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // A blank greeting falls back to a default word. A blank name falls back to the
                // session display name, then to an empty string.
                addView(ui.tv((d?.greet?.ifBlank { null } ?: Tr.t("مرحبًا")) + " " + (d?.name?.ifBlank { null } ?: user?.displayName ?: ""),
                    17f, Color.WHITE, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, ui.lp(0, -2, 1f))
                addView(ui.tv("", 11.5f, Color.WHITE, true).apply {
                    background = ui.rounded(Color.parseColor("#1E2B5C"), 20); setPadding(ui.dp(10), ui.dp(3), ui.dp(10), ui.dp(3))
                    // Tapping the connection pill opens the connection-check dialog; the view is
                    // also stored in connPill for updateConn.
                    setOnClickListener { openNetCheck() }
                }.also { connPill = it })
            })
            // Role and center are joined with bullets; a blank center falls back to the session
            // center name. Blank entries are dropped, and the line is skipped when both are empty.
            val sub = listOfNotNull(d?.role?.ifBlank { null }, d?.center?.ifBlank { null } ?: session.centerName.ifBlank { null })
            if (sub.isNotEmpty()) addView(ui.tv(sub.joinToString("  •  "), 12f, ui.soft))
            // The date and time line is shown only when data arrived; blank parts are dropped.
            if (d != null) addView(ui.tv(listOf(d.dateLabel, d.time).filter { it.isNotBlank() }.joinToString("  •  "), 12f, ui.soft))
        })
        // The new pill is filled with the current online state at once instead of keeping its
        // empty text.
        updateConn(NetworkMonitor.isOnline.value)

        // ── زر نداء الطوارئ
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = ui.rounded(ui.bad, 16); setPadding(ui.dp(14), ui.dp(16), ui.dp(14), ui.dp(16))
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
            addView(ui.tv(Tr.t("🚨 نداء طوارئ SOS"), 20f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
            addView(ui.tv(Tr.t("يرنّ فورًا عند أقرب الطواقم مع موقعك"), 12f, Color.parseColor("#FEE2E2")).apply { gravity = Gravity.CENTER })
            // A tap opens a confirmation dialog; it never sends the call directly.
            setOnClickListener { confirmSos() }
        })

        // ── اختصارات
        val shortcuts = mutableListOf<Triple<String, TextView?, () -> Unit>>()
        if (canWrite) shortcuts += Triple(Tr.t("➕ مريض جديد"), null) { main()?.navigateTo(Screen.NEW_PATIENT); Unit }
        shortcuts += Triple(Tr.t("👥 المرضى"), null) { main()?.navigateTo(Screen.PATIENTS); Unit }
        // New badge views replace the old ones in the fields, so setBadge always targets the views
        // currently on screen.
        radioBadge = badgeView(); callsBadge = badgeView()
        shortcuts += Triple(Tr.t("📻 المخشير"), radioBadge) {
            // Marks the radio badge as seen before opening CallActivity on the radio path.
            markSeen("radio"); startActivity(Intent(ctx, CallActivity::class.java).putExtra(CallActivity.EXTRA_PATH, "/call/radio"))
        }
        shortcuts += Triple(Tr.t("🎧 المكالمات"), callsBadge) { markSeen("calls"); main()?.openWebPage("/calls", Tr.t("🎧 مكالمات الطاقم")); Unit }
        // Shortcuts are laid out two per row. With writing allowed, four shortcuts make two full
        // rows; without it, three leave one shortcut alone in the last row.
        shortcuts.chunked(2).forEach { pair ->
            col.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // Only the first cell gets an end margin, which forms the gap between the two
                // cells.
                pair.forEachIndexed { i, (label, badge, onTap) ->
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                        background = ui.rounded(Color.WHITE, 14, ui.line); setPadding(ui.dp(8), ui.dp(12), ui.dp(8), ui.dp(12))
                        addView(ui.tv(label, 14f, ui.ink, true))
                        if (badge != null) addView(badge, ui.lp(-2, -2).apply { marginStart = ui.dp(6) })
                        setOnClickListener { onTap() }
                    }, ui.lp(0, -2, 1f).apply { if (i == 0) marginEnd = ui.dp(8) })
                }
                // A weighted empty view fills the missing half, so a lone shortcut keeps half the
                // width instead of stretching across the row.
                if (pair.size < 2) addView(View(ctx), ui.lp(0, 1, 1f))
            }, ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        }
        // Cached counts are applied to the fresh badge views right away, without waiting for a new
        // badge request.
        badges?.let { setBadge(radioBadge, it.optInt("radio")); setBadge(callsBadge, it.optInt("calls")) }

        // Without data, only the header, SOS button and shortcuts are shown.
        if (d == null) return

        // ── تنبيهات المركز
        d.alerts.forEach { a ->
            val (fg, bg) = when (a.lvl) {
                "danger", "bad", "high" -> "#B91C1C" to "#FEE2E2"
                "warn", "warning" -> "#B45309" to "#FEF3C7"
                "ok", "success" -> "#15803D" to "#DCFCE7"
                else -> "#1D4ED8" to "#DBEAFE"
            }
            // The alert level picks the colours: danger levels are red, warnings amber, ok levels
            // green, and any other level blue.
            col.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = ui.rounded(Color.parseColor(bg), 12); setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
                layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(8) }
                addView(ui.tv("${a.icon} ${a.title}".trim(), 13.5f, Color.parseColor(fg), true))
                if (a.desc.isNotBlank()) addView(ui.tv(a.desc, 12f, Color.parseColor(fg)))
                // Only URLs starting with "/" make the alert tappable, and they open as an in-app
                // web page.
                if (a.url.startsWith("/")) setOnClickListener { main()?.openWebPage(a.url, a.title) }
            })
        }

        // ── مؤشرات اليوم والشهر
        val k = d.kpi
        // The hero title depends on whether the scope is "mine"; its subtitle compares with
        // yesterday and the last 24 hours.
        val hero = ui.hero(Tr.t(if (d.scope == "mine") "🚑 حالاتك اليوم" else "🚑 حالات اليوم"), k.casesToday.toString(),
            Tr.t("أمس: ${k.casesYesterday}  •  آخر 24 ساعة: ${k.cases24h}"))
        hero.addView(ui.heroTiles(listOf(
            Tr.t("مقبوض اليوم") to ui.money(k.collectedToday),
            Tr.t("مصروف اليوم") to ui.money(k.expensesToday),
            Tr.t("دفعات") to k.paymentsToday.toString())))
        hero.layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        col.addView(hero)
        // The change strings line up with the first three tiles; the fourth says "compared to" the
        // previous label, or is empty when that label is blank. Net is green when zero or positive
        // and red when negative.
        col.addView(ui.statsRow(listOf(
            Triple(Tr.t("حالات ${k.monthLabel}"), k.casesMonth.toString(), ui.pri),
            Triple(Tr.t("مقبوض"), ui.num(k.collectedMonth), ui.ok),
            Triple(Tr.t("مصروف"), ui.num(k.expensesMonth), ui.bad),
            Triple(Tr.t("صافي"), ui.num(k.netMonth), if (k.netMonth >= 0) ui.ok else ui.bad)),
            listOf(chg(k.chg.cases), chg(k.chg.collected), chg(k.chg.expenses), k.prevLabel.takeIf { it.isNotBlank() }?.let { Tr.t("مقابل $it") } ?: "")))
        // Locale.US keeps the decimal formatting fixed, and the rate is rounded to a whole
        // percent, so 87.6 shows as "88%".
        col.addView(ui.statsRow(listOf(
            Triple(Tr.t("ديون"), ui.num(k.debt), ui.warn),
            Triple(Tr.t("مدينون"), k.debtors.toString(), ui.ink),
            Triple(Tr.t("التحصيل"), String.format(Locale.US, "%.0f%%", k.rate), ui.ink),
            Triple(Tr.t("متبقٍ 24س"), ui.num(k.remaining24h), ui.warn))))

        // ── آخر 7 أيام
        if (d.days.isNotEmpty()) {
            // The title uses the actual number of days received rather than a fixed seven.
            val card = section(Tr.t("📅 آخر ${d.days.size} أيام"), Tr.t("المجموع ${d.daysTotal} • المعدل ${String.format(Locale.US, "%.1f", d.daysAvg)}"))
            // The maximum is raised to at least 1, so a week of all-zero days does not divide by
            // zero.
            val mx = d.days.maxOf { it.cases }.coerceAtLeast(1)
            val maxPx = ui.dp(90)
            val bars = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
            val labels = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            d.days.forEach { day ->
                bars.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    addView(ui.tv(day.cases.toString(), 10.5f, ui.t2, true).apply { gravity = Gravity.CENTER })
                    // Bar height is maxPx * cases / mx in integer arithmetic, with a 2dp minimum.
                    // For example, 3 cases against a maximum of 6 gives half of maxPx, and 0 cases
                    // gives a 2dp stub.
                    addView(View(ctx).apply { background = ui.rounded(if (day.today) ui.pri else ui.soft, 5) },
                        ui.lp(ui.dp(16), (maxPx * day.cases / mx).coerceAtLeast(ui.dp(2))))
                }, ui.lp(0, maxPx + ui.dp(16), 1f))
                // A blank label falls back to the weekday; today's label is in ink colour and
                // bold.
                labels.addView(ui.tv(day.lbl.ifBlank { day.wd }, 10f, if (day.today) ui.ink else ui.t2, day.today).apply { gravity = Gravity.CENTER; maxLines = 1 }, ui.lp(0, -2, 1f))
            }
            card.addView(bars); card.addView(labels)
            col.addView(card)
        }

        // ── توزيع الحالات
        if (d.mix.isNotEmpty() || d.dest.isNotEmpty()) {
            // The card is shown if either the mix or the destinations list has entries.
            val card = section(Tr.t("🥧 توزيع الحالات"), null)
            if (d.mix.isNotEmpty()) {
                val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                row.addView(DonutView(ctx).apply {
                    center = d.mixTotal.toString(); sub = Tr.t("حالة")
                    // The donut slices are sized by raw counts; any invalid colour string falls
                    // back through parse.
                    parts = d.mix.map { it.count.toFloat() to parse(it.fg) }
                }, ui.lp(ui.dp(110), ui.dp(110)).apply { marginEnd = ui.dp(14) })
                row.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    d.mix.forEach { m ->
                        addView(ui.tv("● ${m.label}  ${m.count} (${String.format(Locale.US, "%.0f", m.pct)}%)", 12.5f, parse(m.fg), true))
                    }
                }, ui.lp(0, -2, 1f))
                card.addView(row)
            }
            // The ambulance ICU/normal line is always added once the card is shown, even when the
            // mix is empty.
            card.addView(ui.tv(Tr.t("🏥 عناية مركزة ${d.amb.icu}  •  🚑 عادي ${d.amb.normal}  (ICU ${String.format(Locale.US, "%.0f", d.amb.icuPct)}%)"),
                12.5f, ui.ink).apply { setPadding(0, ui.dp(10), 0, 0) })
            d.dest.forEach { t -> card.addView(ui.tv("📍 ${t.city} — ${t.count} (${String.format(Locale.US, "%.0f", t.pct)}%)", 12.5f, ui.t2)) }
            col.addView(card)
        }

        // ── سيارتي
        d.myVehicle?.let { v ->
            val card = section(Tr.t("🚑 سيارتي ${v.number}"), if (v.checked) Tr.t("✅ تم الفحص") else Tr.t("⚠️ لم تُفحص اليوم"))
            // The type (ICU or normal), model and city are joined, with blank parts dropped.
            card.addView(ui.tv(listOf(if (v.icu) "ICU" else Tr.t("عادي"), v.model, v.city).filter { it.isNotBlank() }.joinToString("  •  "), 12.5f, ui.t2))
            if (v.crew.isNotEmpty()) card.addView(ui.tv(Tr.t("👥 الطاقم: ") + v.crew.joinToString("، "), 12.5f, ui.ink))
            // Only an unchecked vehicle card is tappable, and it opens the checklist form.
            if (!v.checked) card.setOnClickListener { main()?.openChecklistForm() }
            col.addView(card)
        }

        // ── الأسطول
        if (d.fleet.isNotEmpty()) {
            // The subtitle shows online vehicles and checked vehicles out of the fleet size.
            val card = section(Tr.t("🚑 الأسطول"), Tr.t("متصل ${d.fleetOnline} • مفحوص ${d.fleetChecked}/${d.fleet.size}"))
            d.fleet.forEachIndexed { i, f ->
                if (i > 0) card.addView(View(ctx).apply { setBackgroundColor(ui.line) }, ui.lp(-1, 1))
                card.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(7), 0, ui.dp(7))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(ui.tv((if (f.icu) "🏥 " else "🚑 ") + f.number + (if (f.city.isNotBlank()) " • ${f.city}" else ""), 13.5f, ui.ink, true))
                        // The subtitle joins the crew names and the minutes since last seen. When
                        // both are missing, it shows a no-crew label.
                        addView(ui.tv(listOfNotNull(f.crew.takeIf { it.isNotEmpty() }?.joinToString("، "),
                            f.mins?.let { m -> Tr.t("آخر ظهور قبل $m د") }).joinToString("  •  ").ifBlank { Tr.t("بلا طاقم") }, 11.5f, ui.t2))
                    }, ui.lp(0, -2, 1f))
                    addView(ui.tag(Tr.t("${f.casesToday} حالة"), "#1D4ED8", "#DBEAFE"))
                    addView(if (f.checked) ui.tag("✓", "#15803D", "#DCFCE7") else ui.tag("!", "#B45309", "#FEF3C7"))
                })
            }
            col.addView(card)
        }

        // ── الأمان (للمدير)
        if (d.isAdmin) d.security?.let { s ->
            val card = section(Tr.t("🛡️ الأمان — آخر 7 أيام"), Tr.t("التفاصيل ›"))
            card.addView(ui.statsRow(listOf(
                Triple(Tr.t("أحداث"), s.total.toString(), ui.ink),
                Triple(Tr.t("خطيرة"), s.high.toString(), ui.bad),
                Triple(Tr.t("متوسطة"), s.medium.toString(), ui.warn),
                Triple(Tr.t("تخمين"), s.brute.toString(), ui.bad),
                Triple(Tr.t("فشل دخول"), s.fails.toString(), ui.ink))))
            card.setOnClickListener { main()?.navigateTo(Screen.SECURITY) }
            col.addView(card)
        }

        // ── آخر الحالات
        val recent = section(Tr.t("🕘 آخر الحالات"), Tr.t("الكل ›"))
        // Child 0 is the header row that section builds, so tapping the title or "All" opens the
        // patients list.
        recent.getChildAt(0).setOnClickListener { main()?.navigateTo(Screen.PATIENTS) }
        if (d.recent.isEmpty()) recent.addView(note(Tr.t("لا توجد حالات بعد")))
        d.recent.forEachIndexed { i, c ->
            if (i > 0) recent.addView(View(ctx).apply { setBackgroundColor(ui.line) }, ui.lp(-1, 1))
            recent.addView(caseRow(c))
        }
        col.addView(recent)
    }

    /**
     * The left column shows the name (with an ICU mark when set) and a detail line. The detail
     * line joins the from→to route, date and time, creator and vehicle, with blanks dropped. The
     * right column shows the total, the payment-type tag and any remaining amount above zero.
     * Tapping the row opens the invoice.
     */
    private fun caseRow(c: DashCase): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(8), 0, ui.dp(8))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.tv((if (c.icu) "🏥 " else "") + c.name, 14f, ui.ink, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                addView(ui.tv(listOf(listOf(c.from, c.to).filter { it.isNotBlank() }.joinToString(" ← "),
                    "${c.date} ${c.time}".trim(), c.by, c.vehicle).filter { it.isNotBlank() }.joinToString("  •  "), 11.5f, ui.t2)
                    .apply { maxLines = 2 })
            }, ui.lp(0, -2, 1f))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.END
                addView(ui.tv(ui.money(c.total), 14f, ui.ink, true))
                // The Arabic payment-type label is used when present; otherwise the raw type is
                // shown.
                addView(ui.tag(c.ptypeAr.ifBlank { c.ptype }, c.pfg, c.pbg).apply { layoutParams = ui.lp(-2, -2) })
                if (c.remaining > 0) addView(ui.tv(Tr.t("متبقٍ ${ui.money(c.remaining)}"), 11f, ui.warn, true))
            })
            setOnClickListener { main()?.openInvoiceDetail(c.id) }
        }
    }

    /**
     * Returns a card whose first child is always the header row. Callers add content after it, and
     * the recent-cases section relies on that index.
     */
    private fun section(title: String, side: String?): LinearLayout = ui.card().apply {
        layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        addView(LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, 0, ui.dp(6))
            addView(ui.tv(title, 14.5f, ui.ink, true), ui.lp(0, -2, 1f))
            if (side != null) addView(ui.tv(side, 11.5f, ui.t2, true))
        })
    }

    /**
     * Badges start hidden, and only setBadge with a positive count makes them visible.
     */
    private fun badgeView() = ui.tv("", 10.5f, Color.WHITE, true).apply {
        background = ui.rounded(Color.parseColor("#EF4444"), 20)
        setPadding(ui.dp(7), 0, ui.dp(7), 0); visibility = View.GONE
    }

    /**
     * Rounds the absolute value to a whole percent and adds an up or down arrow. 12.4 gives
     * "▲12%", -5.6 gives "▼6%", 0 gives "▲0%", and null gives an empty string.
     */
    private fun chg(v: Double?): String = v?.let { (if (it >= 0) "▲" else "▼") + String.format(Locale.US, "%.0f%%", kotlin.math.abs(it)) } ?: ""

    /**
     * Any colour string that Color.parseColor rejects falls back to ui.pri instead of throwing.
     */
    private fun parse(c: String): Int = try { Color.parseColor(c) } catch (_: Exception) { ui.pri }

    // ─── نداء الطوارئ ───
    private fun confirmSos() {
        val ctx = requireContext()
        val et = EditText(ctx).apply {
            hint = Tr.t("ملاحظة (اختياري): ماذا يحدث؟"); textSize = 14f; typeface = ui.font(false)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; minLines = 2
            background = ui.rounded(Color.WHITE, 12, ui.line); setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
        }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = Tr.dir; setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0)
            // The dialog text depends on whether any location permission is granted, so the user
            // knows whether the call will carry a location.
            addView(ui.tv(Tr.t(if (SosAlerts.hasAnyLocation(ctx)) "سيُرسل موقعك الحالي مع النداء." else "⚠️ الموقع غير مسموح — سيُرسل النداء بدون موقع."),
                12.5f, ui.t2).apply { setPadding(0, 0, 0, ui.dp(8)) })
            addView(et, ui.lp(-1, -2))
        }
        AlertDialog.Builder(ctx)
            .setTitle(Tr.t("🚨 إرسال نداء طوارئ؟"))
            .setView(box)
            .setPositiveButton(Tr.t("🚨 إرسال النداء")) { _, _ -> sendSos(et.text.toString().trim()) }
            .setNegativeButton(Tr.t("إلغاء"), null)
            .show()
    }

    private fun sendSos(note: String) {
        // The application context is used so the toast and request do not depend on this fragment
        // staying attached.
        val app = requireContext().applicationContext
        val hasLoc = SosAlerts.hasAnyLocation(app)
        android.widget.Toast.makeText(app, Tr.t("⏳ جارٍ إرسال النداء…"), android.widget.Toast.LENGTH_SHORT).show()
        // يبدأ تحديد الموقع فورًا؛ الإرسال ينتظره 5 ثوانٍ على الأكثر. نطاق النشاط يُبقي الإرسال
        // قائمًا ولو غادر المستخدم اللوحة.
        val scope = requireActivity().lifecycleScope
        // async starts the location lookup at once, in parallel with the request coroutine, which
        // receives the Deferred.
        val fix = scope.async { sosFix(hasLoc, this@DashboardFragment) }
        scope.launch { sendSosRequest(app, fix, note, session) }
    }

    /** موقع للنداء: الأخير إن كان حديثًا ودقيقًا، وإلا قراءة جديدة؛ null عند التعذّر. */
    @SuppressLint("MissingPermission")
    internal suspend fun getFix(): Location? {
        // Returns null if onCreateView never stored the application context.
        val ctx = appCtx ?: return null
        // Any exception, such as a SecurityException when location permission is missing, results
        // in null.
        return try {
            suspendCancellableCoroutine { cont ->
                val client = LocationServices.getFusedLocationProviderClient(ctx)
                // High accuracy is requested only when precise location is granted; otherwise
                // balanced power accuracy is used.
                val prio = if (SosAlerts.hasPrecise(ctx)) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
                val onLast = FixLocationHandler(cont, client, prio)
                // The last known location (possibly null) goes to the handler built above, and a
                // failure goes to NullFixFailureListener. Both receive the same continuation.
                client.lastLocation
                    .addOnSuccessListener { onLast(it) }
                    .addOnFailureListener(NullFixFailureListener(cont))
            }
        } catch (_: Exception) { null }
    }

    // ─── فحص الاتصال ───
    private fun openNetCheck() {
        val ctx = requireContext()
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; layoutDirection = Tr.dir; setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0) }
        // Adds a label/value line to the dialog and returns the value view, which starts as "…"
        // until the check fills it.
        fun row(label: String): TextView {
            val v = ui.tv("…", 13.5f, ui.ink, true)
            box.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, ui.dp(6), 0, ui.dp(6))
                addView(ui.tv(label, 13.5f, ui.t2), ui.lp(0, -2, 1f)); addView(v)
            })
            return v
        }
        val vNet = row(Tr.t("الشبكة")); val vInet = row(Tr.t("الإنترنت")); val vSrv = row(Tr.t("السيرفر"))
        val vMs = row(Tr.t("زمن الاستجابة")); val vSync = row(Tr.t("بانتظار المزامنة"))
        val ov = ui.tv("", 14.5f, ui.ink, true).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(12), 0, ui.dp(4)) }
        box.addView(ov)
        // The positive button has no listener here. onDialogShown replaces it after the dialog is
        // shown, so a tap re-runs the check instead of closing the dialog.
        val dlg = AlertDialog.Builder(ctx)
            .setTitle(Tr.t("🩺 فحص الاتصال"))
            .setView(box)
            .setPositiveButton(Tr.t("🔄 إعادة الفحص"), null)
            .setNegativeButton(Tr.t("إغلاق"), null)
            .create()
        dlg.setOnShowListener(DashboardDialogShowListener(dlg, vNet, vInet, vSrv, ctx, vMs, this, vSync, ov))
        dlg.show()
    }

    companion object {
        /** يملأ حوار فحص الاتصال عند ظهوره، و«إعادة الفحص» يكرّره دون إغلاقه. */
        fun onDialogShown(dialog: AlertDialog, vNet: TextView, vInet: TextView, vSrv: TextView, ctx: Context,
                          vMs: TextView, fragment: DashboardFragment, vSync: TextView, ov: TextView,
                          @Suppress("UNUSED_PARAMETER") di: DialogInterface) {
            // Each run resets the server and latency values and the overall line to a waiting
            // state before filling them again.
            val check = {
                val ui = fragment.ui
                val cm = ctx.getSystemService(ConnectivityManager::class.java)
                val caps = try { cm?.getNetworkCapabilities(cm.activeNetwork) } catch (_: Exception) { null }
                vNet.text = Tr.t(when {
                    caps == null -> "لا توجد شبكة"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "بيانات الجوال"
                    else -> "أخرى"
                })
                val online = NetworkMonitor.isOnline.value
                vInet.text = Tr.t(if (online) "متصل" else "غير متصل"); vInet.setTextColor(if (online) ui.ok else ui.bad)
                vSrv.text = "…"; vMs.text = "…"; ov.text = Tr.t("⏳ جارٍ الفحص…")
                if (fragment.view != null) fragment.viewLifecycleOwner.lifecycleScope.launch {
                    // A failure reading the pending sync count shows 0; a count above zero is
                    // coloured as a warning.
                    val pending = try { SyncManager.pendingCount(ctx) } catch (_: Exception) { 0 }
                    vSync.text = pending.toString(); vSync.setTextColor(if (pending > 0) ui.warn else ui.ok)
                    runNetCheck(vSrv, fragment, vMs, ov)
                }
            }
            check()
            // getButton only returns the button after the dialog is shown, which is why this runs
            // in the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { check() }
        }
    }
}
