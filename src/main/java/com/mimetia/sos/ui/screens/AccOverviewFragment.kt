/*
 * Fetches the accounting overview from the API and rebuilds the scrolling body as a stack of
 * cards. The cards are the month's net with comparison tiles, quick-action buttons, today's
 * figures, lifetime totals with a collection-rate bar, a six-month collected-versus-expenses
 * chart, the month's payment-method and expense-category breakdowns, the largest outstanding
 * balances, and the latest payments and expenses. load runs the request and either hands the model
 * to render or shows a message, and it always stops the swipe spinner at the end. render reads
 * only the AccOverview it is given and appends views in a fixed sequence, so the order of its
 * blocks is the order on screen.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.AccOverview
import com.mimetia.sos.utils.Tr
import com.mimetia.sos.utils.Tr.t
import java.util.Locale
import kotlinx.coroutines.launch

/** تبويب «نظرة عامة» — صافي الشهر + مقارنة + أزرار سريعة + بطاقات اليوم + توزيع + أكبر المدينين + آخر الحركات. */
class AccOverviewFragment : AccBase() {
    override fun load() {
        // The coroutine runs in the view lifecycle's scope, so it is cancelled when the fragment's
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = ApiClient.get().getAccOverview()
                // If the fragment was detached while the request was pending, touching body or
                // requireContext would fail, so the coroutine stops without changing anything.
                if (!isAdded) return@launch
                // The old content is cleared only once a response exists, so the previous screen
                // stays visible while a refresh is in flight.
                body.removeAllViews()
                val o = res.body()
                // A 403 gets a permission message. Any other failure, or a successful response
                // with no body, shows the HTTP code, for example "(500)".
                if (res.isSuccessful && o != null) render(o) else body.addView(msg(t(
                    if (res.code() == 403) "لا تملك صلاحية المحاسبة" else "تعذّر التحميل (${res.code()})")))
            } catch (e: Exception) {
                // This branch catches network and parsing exceptions. It needs the same isAdded
                // guard, because it also runs after the suspension point.
                if (isAdded) { body.removeAllViews(); body.addView(msg(t("تعذّر التحميل — تحقق من الاتصال"))) }
            } finally { if (isAdded) swipe.isRefreshing = false }
        }
    }

    /**
     * render only appends to body, so it relies on load having cleared body first.
     */
    private fun render(o: AccOverview) {
        val ctx = requireContext()

        // 1) صافي الشهر الحالي ومقارنته
        val hero = ui.hero(t("صافي ${o.monthLabel} حتى اليوم"), ui.money(o.m.net),
            t("مقارنة بنفس الفترة من ${o.prevLabel}"))
        // Each tile's label is suffixed with pct of the matching change value. Cases are shown as
        // a plain count rather than as money.
        hero.addView(ui.heroTiles(listOf(
                t("مقبوض${pct(o.chg.collected)}") to ui.money(o.m.collected),
                t("مصروف${pct(o.chg.expenses)}") to ui.money(o.m.expenses),
                t("حالات${pct(o.chg.cases)}") to o.m.cases.toString())))
        body.addView(hero)

        // 1b) أزرار سريعة
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; layoutParams = ui.lp(-1, -2).also { it.topMargin = ui.dp(10) } }
        // The expense and payments buttons switch hub tabs by key. Each button has weight 1 so the
        // three share the row equally, and only the last has no end margin.
        row.addView(renderButton(ctx, t("➕ مصروف"), ui.bad, Color.WHITE, null) { hub()?.show("expenses") },
            ui.lp(0, ui.dp(44), 1f).also { it.marginEnd = ui.dp(6) })
        row.addView(renderButton(ctx, t("💵 الدفعات"), Color.WHITE, ui.ink, ui.line) { hub()?.show("payments") },
            ui.lp(0, ui.dp(44), 1f).also { it.marginEnd = ui.dp(6) })
        // The debts button opens a web page rather than a hub tab. The debtors section header uses
        // the same path.
        row.addView(renderButton(ctx, t("⚠️ الديون"), Color.WHITE, ui.ink, ui.line) {
            main()?.openWebPage("/invoices?type=debt", t("⚠️ الديون"))
        }, ui.lp(0, ui.dp(44), 1f))
        body.addView(row)

        // 2) بطاقات اليوم
        body.addView(kpiGrid(listOf(
            Triple(t("مقبوض اليوم"), ui.money(o.t.collected), ui.ok),
            Triple(t("مصروف اليوم"), ui.money(o.t.expenses), ui.bad),
            Triple(t("حالات اليوم"), o.t.cases.toString(), ui.pri),
            Triple(t("صافي اليوم"), ui.money(o.t.collected - o.t.expenses),
                if (o.t.collected >= o.t.expenses) ui.ok else ui.bad)), listOf(
            t("${o.t.payments} دفعة"), null, null, o.today)))

        // 3) الإجماليات منذ البداية
        val totalsSec = section(t("🏛️ الإجماليات منذ البداية"))
        val bodyT = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        bodyT.addView(ui.statsRow(listOf(
            Triple(t("المفوتر"), ui.num(o.invoiced), ui.ink),
            Triple(t("المقبوض"), ui.num(o.collected), ui.ok),
            Triple(t("المتبقي"), ui.num(o.debt), ui.warn))).apply { layoutParams = ui.lp(-1, -2) })
        bodyT.addView(ui.statsRow(listOf(
            Triple(t("المصروفات"), ui.num(o.expenses), ui.bad),
            Triple(t("صافي الربح"), ui.num(o.net), if (o.net >= 0) ui.ok else ui.bad),
            Triple(t("تأمين معلّق"), ui.num(o.insAmount), ui.warn))))
        // The rate is formatted with Locale.US so the decimal separator stays a dot: 87.456
        // becomes "87.5%".
        bodyT.addView(ui.tv(t("نسبة التحصيل " + "%.1f".format(Locale.US, o.rate) + "%"), 12f, ui.t2, true).apply {
            setPadding(0, ui.dp(10), 0, 0)
        })
        bodyT.addView(bar(o.rate, "#15803D", 8))
        totalsSec.addView(pad(bodyT))
        body.addView(totalsSec)

        // 4) مقبوض مقابل مصروف (آخر 6 أشهر) — أعمدة مزدوجة
        if (o.trend.isNotEmpty()) {
            val trendSec = section(t("📊 المقبوض والمصروف — آخر 6 أشهر"))
            // mx is the tallest value across both series, floored at 1.0 so the height division
            // never divides by zero. If every value is 0, mx is 1.0 and all bars sit at the
            // minimum height.
            val mx = (o.trend.maxOfOrNull { maxOf(it.collected, it.expenses) } ?: 0.0).coerceAtLeast(1.0)
            val barsRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM; layoutDirection = Tr.dir }
            val labelsRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = Tr.dir }
            val maxPx = ui.dp(130)
            o.trend.forEachIndexed { i, tx ->
                val col = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
                val collectedBar = View(ctx).apply { background = ui.rounded(Color.parseColor(if (i == o.trend.lastIndex) "#15803D" else "#16A34A"), 5) }
                // Bar height scales to maxPx: collected 4000 with mx 8000 gives half of 130dp. The
                // dp(2) floor keeps zero months visible as a stub. The latest month uses the
                // darker green.
                col.addView(collectedBar, ui.lp(ui.dp(13), (maxPx * tx.collected / mx).toInt().coerceAtLeast(ui.dp(2))).apply { setMarginEnd(ui.dp(3)) })
                val expenseBar = View(ctx).apply { background = ui.rounded(Color.parseColor("#F87171"), 5) }
                col.addView(expenseBar, ui.lp(ui.dp(13), (maxPx * tx.expenses / mx).toInt().coerceAtLeast(ui.dp(2))))
                // Every month column gets equal weight inside the fixed maxPx height. The labels
                // below use the same weights, and both rows share Tr.dir, so each label lines up
                // under its column.
                barsRow.addView(col, ui.lp(0, maxPx, 1f))
                // The latest month's label is bold and uses the ink colour; older labels use t2.
                labelsRow.addView(ui.tv(tx.label, 10f, if (i == o.trend.lastIndex) ui.ink else ui.t2, i == o.trend.lastIndex)
                    .apply { gravity = Gravity.CENTER; maxLines = 1 }, ui.lp(0, -2, 1f))
            }
            val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            wrap.addView(barsRow)
            // This is a 1dp baseline between the bars and the labels.
            wrap.addView(View(ctx).apply { setBackgroundColor(ui.line) }, ui.lp(-1, ui.dp(1)))
            wrap.addView(labelsRow)
            wrap.addView(ui.tv(t("🟩 المقبوض   🟥 المصروف"), 11.5f, ui.t2).apply { setPadding(0, ui.dp(8), 0, 0) })
            trendSec.addView(pad(wrap)); body.addView(trendSec)
        }

        // 5) توزيع الشهر
        val distSec = section(t("🥧 توزيع ${o.monthLabel}"))
        val bodyD = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        bodyD.addView(ui.tv(t("طرق الدفع"), 12.5f, Color.parseColor("#475569"), true))
        // The empty-state text is added, and the forEach that follows then simply adds nothing.
        if (o.methods.isEmpty())
            bodyD.addView(ui.tv(t("لا دفعات هذا الشهر بعد"), 12.5f, ui.t2).apply { setPadding(0, ui.dp(6), 0, ui.dp(6)) })
        // Method rows pass their percentage only to distRow's pct argument. Category rows below
        // also print it in the text.
        o.methods.forEach { bodyD.addView(distRow("${it.label} · ${it.count}", ui.money(it.amount), it.pct, it.fg)) }
        bodyD.addView(ui.tv(t("فئات المصروف"), 12.5f, Color.parseColor("#475569"), true).apply { setPadding(0, ui.dp(12), 0, 0) })
        if (o.cats.isEmpty())
            bodyD.addView(ui.tv(t("لا مصروفات هذا الشهر بعد"), 12.5f, ui.t2).apply { setPadding(0, ui.dp(6), 0, 0) })
        // Category percentages have no decimals and use Locale.US: 33.6 becomes "34%".
        o.cats.forEach { bodyD.addView(distRow("${it.icon} ${it.cat}", "${ui.money(it.amount)} · ${"%.0f".format(Locale.US, it.pct)}%", it.pct, it.fg)) }
        distSec.addView(pad(bodyD)); body.addView(distSec)

        // 6) أكبر أرصدة مستحقة
        val debtSec = section(t("⚠️ أكبر الأرصدة المستحقة"), t("${o.debtorsCount} حالة ›")) {
            main()?.openWebPage("/invoices?type=debt", t("⚠️ الديون"))
        }
        if (o.debtors.isEmpty()) debtSec.addView(msg(t("لا توجد أرصدة مستحقة 🎉")))
        // Dividers are inserted only between rows, never before the first one.
        o.debtors.forEachIndexed { i, dbt ->
            if (i > 0) debtSec.addView(divider(), ui.lp(-1, ui.dp(1)))
            val rowD = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10)) }
            val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            info.addView(ui.tv(dbt.name, 14f, ui.ink, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            info.addView(ui.tv(t("${dbt.date}  •  من أصل ${ui.money(dbt.total)}"), 11.5f, ui.t2))
            // The info column takes the remaining width with weight 1, so the remaining amount
            // stays at the end and long names are ellipsized.
            rowD.addView(info, ui.lp(0, -2, 1f)); rowD.addView(ui.tv(ui.money(dbt.remaining), 15f, ui.warn, true))
            // Tapping a debtor row opens that debtor's accounting by its id.
            rowD.setOnClickListener { main()?.openAccounting(dbt.id) }
            debtSec.addView(rowD)
        }
        body.addView(debtSec)

        // 7) آخر الدفعات
        val paySec = section(t("💵 آخر الدفعات"), t("الكل ›")) { hub()?.show("payments") }
        if (o.recentPayments.isEmpty()) paySec.addView(msg(t("لا توجد دفعات")))
        // Same divider pattern as above; each payment row comes from payRow with its flag set to
        // false.
        o.recentPayments.forEachIndexed { i, pay ->
            if (i > 0) paySec.addView(divider(), ui.lp(-1, ui.dp(1)))
            paySec.addView(payRow(pay, false))
        }
        body.addView(paySec)

        // 8) آخر المصروفات
        val expSec = section(t("🧾 آخر المصروفات"), t("الكل ›")) { hub()?.show("expenses") }
        if (o.recentExpenses.isEmpty()) expSec.addView(msg(t("لا توجد مصروفات")))
        o.recentExpenses.forEachIndexed { i, e ->
            if (i > 0) expSec.addView(divider(), ui.lp(-1, ui.dp(1)))
            // A null, blank or "other" category all show the translated fallback label.
            val cat = e.category?.takeIf { it.isNotBlank() && it != "other" } ?: t("أخرى")
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10)) }
            val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            // The title appends employeeName if it is non-blank, otherwise notes, otherwise
            // nothing. For example, category "fuel" with no employee and notes "tyres" gives "fuel
            // — tyres".
            info.addView(ui.tv(cat + (e.employeeName?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: (e.notes?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: "")), 13.5f, ui.ink, true)
                .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            // listOfNotNull drops a missing date, vehicle or creator, so the separators appear
            // only between the parts that are present.
            info.addView(ui.tv(listOfNotNull(e.expenseDate,
                e.vehicleNumber?.takeIf { it.isNotBlank() }?.let { "🚑 $it" },
                e.createdByName?.takeIf { it.isNotBlank() }?.let { "✍️ $it" }).joinToString("  •  "), 11.5f, ui.t2))
            row.addView(info, ui.lp(0, -2, 1f)); row.addView(ui.tv(ui.money(e.amount), 15f, ui.bad, true))
            // Tapping an expense opens that expense's print page as a payment voucher.
            row.setOnClickListener { main()?.openWebPage("/expenses/${e.id}/print", t("🧾 سند صرف")) }
            expSec.addView(row)
        }
        body.addView(expSec)
    }

    /**
     * Builds a centred, bold, tappable label. brdClr is passed straight to rounded; the expense
     * button passes null, while the other two pass ui.line.
     */
    private fun renderButton(ctx: Context, text: String, bgClr: Int, txtClr: Int, brdClr: Int?, onTap: () -> Unit): TextView {
        return TextView(ctx).apply {
            this.text = text
            textSize = 13.5f
            typeface = ui.font(true)
            setTextColor(txtClr)
            gravity = Gravity.CENTER
            background = ui.rounded(bgClr, 12, brdClr)
            setOnClickListener { onTap() }
        }
    }
}
