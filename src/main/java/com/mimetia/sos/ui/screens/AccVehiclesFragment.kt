package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.AccVehicles
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch
import kotlin.math.abs

/** تقرير أداء السيارات/المركبات زمنياً — شريط تنقّل شهري (الشهر السابق ↔ التالي). */
class AccVehiclesFragment : AccBase() {

    /**
     * Holds the month to request; it starts empty and is replaced by the month the server returns
     * after each successful load, so a pull-to-refresh reloads the same month and the navigation
     * buttons change it before calling load again.
     */
    private var month = ""

    /**
     * Loads the selected month's report and rebuilds the view: body is cleared only after the
     * response arrives, so the old content stays visible while the request runs.
     */
    override fun load() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getAccVehicles(month)
                // The request suspends, and the fragment may be detached by the time it returns;
                // rendering then would fail at requireContext, so the coroutine stops here.
                if (!isAdded) return@launch
                body.removeAllViews()
                val d = resp.body()
                // A 403 gets its own permissions message; any other failure code is shown in the
                // generic error text.
                if (resp.isSuccessful && d != null) { month = d.month; render(d) }
                else body.addView(msg(Tr.t(if (resp.code() == 403) "لا تملك صلاحية المحاسبة" else "تعذّر التحميل (${resp.code()})")))
            } catch (e: Exception) {
                // Network or parsing exceptions end here, and the finally block turns off the
                // refresh spinner on every path.
                if (isAdded) { body.removeAllViews(); body.addView(msg(Tr.t("تعذّر التحميل — تحقق من الاتصال"))) }
            } finally { if (isAdded) swipe.isRefreshing = false }
        }
    }

    private fun render(d: AccVehicles) {
        val ctx = requireContext()

        // ── شريط الشهر: › [📅 الشهر] ‹
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = ui.rounded(Color.WHITE, 14, ui.line)
            setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        }
        // A disabled button is still drawn, dimmed to 0.3 alpha, but gets no click listener; an
        // enabled one stores its target month, shows the spinner and reloads.
        fun navBtn(txt: String, enabled: Boolean, to: String) = ui.tv(txt, 18f, ui.ink, true).apply {
            gravity = Gravity.CENTER; background = ui.rounded(ui.bg, 10); alpha = if (enabled) 1f else 0.3f
            if (enabled) setOnClickListener { month = to; swipe.isRefreshing = true; load() }
        }
        // The previous-month button is always enabled; only the next-month button below is
        // disabled, when the report is for the current month.
        bar.addView(navBtn("›", true, d.prev), ui.lp(ui.dp(40), ui.dp(40)))
        bar.addView(ui.tv("📅 ${d.label}", 16f, ui.ink, true).apply { gravity = Gravity.CENTER }, ui.lp(0, -2, 1f))
        bar.addView(navBtn("‹", !d.isCurrent, d.next), ui.lp(ui.dp(40), ui.dp(40)))
        body.addView(bar)

        // ── بطل إجمالي الأسطول + شرائح
        val t = d.totals
        // The subtitle shows the case count and adds the best vehicle only when d.best is not
        // null.
        val hero = ui.hero(
            Tr.t("🚑 صافي السيارات — ${d.label}"),
            ui.money(t.net),
            Tr.t("${t.cases} حالة") + (d.best?.let { Tr.t(" • 🏆 الأفضل: $it") } ?: ""))
        hero.addView(ui.heroTiles(listOf(
            Tr.t("المفوتر") to ui.money(t.invoiced),
            Tr.t("المقبوض") to ui.money(t.collected),
            Tr.t("المصروف") to ui.money(t.expenses))))
        hero.layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        body.addView(hero)

        // With no vehicles the month bar and fleet totals stay visible, and the per-vehicle cards
        // are skipped.
        if (d.vehicles.isEmpty()) { body.addView(msg(Tr.t("لا توجد سيارات أو حركات في هذا الشهر"))); return }

        // ── بطاقة لكل سيارة (شعار النظام + اسم/موديل/مدينة + إحصاءات + مصروفات + رابط المصروفات)
        d.vehicles.forEach { v ->
            val card = ui.card().apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) } }
            val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // أيقونة النوع (🏥 ICU / 🚑) — لون مختلف عند id == 0 (بدون سيارة)
            val isICU = v.type == "icu"
            // id 0 is checked before the type, so that entry always gets the question-mark icon
            // and grey background whatever its type is.
            val emo = if (v.id == 0) "❔" else if (isICU) "🏥" else "🚑"
            val iconBg = when { v.id == 0 -> Color.parseColor("#F1F5F9"); isICU -> Color.parseColor("#FDECEC"); else -> Color.parseColor("#E7F5EC") }
            head.addView(ui.tv(emo, 20f).apply { gravity = Gravity.CENTER; background = ui.rounded(iconBg, 12) },
                ui.lp(ui.dp(42), ui.dp(42)).apply { marginEnd = ui.dp(10) })
            head.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.tv(v.number, 16f, ui.ink, true))
                // الموديل • المدينة
                addView(ui.tv(listOf(v.model, v.city).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { if (v.id == 0) Tr.t("حالات/مصروفات بدون سيارة") else "—" }, 12f, ui.t2))
            }, ui.lp(0, -2, 1f))
            // A net of zero counts as profit; for example, a net of -250 shows the loss word with
            // money(250) in red.
            head.addView(ui.tag("${Tr.t(if (v.net >= 0) "ربح " else "خسارة ")}${ui.money(abs(v.net))}", if (v.net >= 0) "#15803D" else "#DC2626", if (v.net >= 0) "#DCFCE7" else "#FEE2E2"))
            card.addView(head)

            // شبكة إحصاءات الشهر
            card.addView(ui.statsRow(listOf(
                Triple(Tr.t("الحالات"), v.cases.toString(), ui.ink),
                Triple(Tr.t("المقبوض"), ui.num(v.collected), ui.ok),
                Triple(Tr.t("المصروف"), ui.num(v.expenses), ui.bad),
                Triple(Tr.t("التحصيل"), "${v.rate.toInt()}%", ui.ink)),
                listOf(
                    Tr.t("${v.share.toInt()}% من الكل"),
                    Tr.t("من ${ui.num(v.invoiced)}"), "",
                    if (v.outstanding > 0) Tr.t("متبقٍ ${ui.num(v.outstanding)}") else "")))

            // مصروفات هذه السيارة لهذا الشهر
            if (v.cats.isNotEmpty()) v.cats.forEach { c -> card.addView(distRow("${c.emoji} ${c.cat}", ui.money(c.amount), c.pct, c.fg).apply { setPadding(0, ui.dp(8), 0, 0) }) }
            else card.addView(ui.tv(Tr.t("لا مصروفات لهذه السيارة في ${d.label}"), 12f, ui.t2).apply { setPadding(0, ui.dp(8), 0, 0) })

            // رابط مصروفات هذه السيارة على الويب
            if (v.id > 0) {
                // Only entries with a positive id get a web link; the id 0 entry has no vehicle to
                // filter by.
                card.addView(ui.tv(Tr.t("عرض مصروفات السيارة على الويب ›"), 12.5f, ui.pri, true).apply {
                    setPadding(0, ui.dp(10), 0, 0)
                    // The requested range always runs from day 01 to day 31 of d.month; if main()
                    // returns null the tap does nothing.
                    setOnClickListener { main()?.openWebPage(
                        "/accounting?tab=expenses&vehicle=${v.id}&from=${d.month}-01&to=${d.month}-31",
                        Tr.t("🧾 مصروفات ${v.number}")) }
                })
            }
            // Cards are appended in the order the server lists the vehicles.
            body.addView(card)
        }
    }
}
