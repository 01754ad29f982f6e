/*
 * Builds the invoices screen entirely in code: a pull-to-refresh scroll view holding a counters
 * area, a search box with type chips and status and period segments, a progress bar and a list of
 * invoice cards. Every filter tap, search pause or pull calls load, which cancels the previous
 * request, queries the server with the four filter fields, then redraws chips, counters and cards
 * from the reply. A 404 reply falls back to the patients endpoint mapped into invoice rows. Other
 * failures fall back to the local database. Card taps and buttons hand navigation to MainActivity
 * when that is the host activity.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.models.InvoiceRow
import com.mimetia.sos.data.models.InvoicesResponse

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * شاشة الفواتير: بحث وفلاتر وعدّادات وقائمة بطاقات.
 * الضغط على البطاقة يفتح الفاتورة عبر MainActivity.openInvoiceDetail.
 */
class InvoicesFragment : Fragment() {

    /**
     * These views are assigned in onCreateView and buildHeader. load and the render methods touch
     * them, so nothing may call those methods before the view is created.
     */
    private lateinit var root: LinearLayout
    private lateinit var sumBox: LinearLayout
    private lateinit var chipsRow: LinearLayout
    private lateinit var statusSeg: LinearLayout
    private lateinit var periodSeg: LinearLayout
    private lateinit var listBox: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var swipe: SwipeRefreshLayout

    // حالة الفلاتر والبحث
    private var fType = ""
    /**
     * Each filter field holds the value of the picked option, where an empty string means no
     * filter. load sends them to getInvoices in the order type, status, period, query. Chips and
     * segments compare against them to mark the current choice.
     */
    private var fStatus = ""
    private var fPeriod = ""
    private var fQ = ""

    // لوحة الألوان
    private val cPrimary = Color.parseColor("#1D4ED8")
    private val cInk = Color.parseColor("#111827")
    private val cT2 = Color.parseColor("#6B7280")
    private val cLine = Color.parseColor("#E7EAF0")
    private val cBg = Color.parseColor("#F4F6F9")
    private val cOk = Color.parseColor("#15803D")
    private val cWarn = Color.parseColor("#B45309")
    private val cPurple = Color.parseColor("#6D28D9")

    /**
     * Converts a dp value to pixels by multiplying by screen density and truncating. For example,
     * 12 at density 2.75 gives 33.0, which becomes 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Calls requireContext, so it is only valid while the fragment is attached.
     */
    private fun font(bold: Boolean) = ResourcesCompat.getFont(requireContext(),
        if (bold) R.font.cairo_bold else R.font.cairo_regular)
    /**
     * The radius is given in dp and the optional stroke is 1dp wide. A new drawable is created per
     * call, so views never share one background instance.
     */
    private fun rounded(fill: Int, r: Int = 14, stroke: Int? = null) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(r).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }
    /**
     * Locale.US gives comma grouping and rounds to no decimals. For example, 1234.4 gives "1,234
     * ₪".
     */
    private fun money(v: Double): String = String.format(Locale.US, "%,.0f ₪", v)
    private fun tv(ctx: Context, t: String, size: Float, color: Int = cInk, bold: Boolean = false) =
        TextView(ctx).apply {
            text = t; textSize = size; setTextColor(color); typeface = font(bold)
        }
    /**
     * Callers pass -1 for MATCH_PARENT and -2 for WRAP_CONTENT. Width 0 with weight 1 splits a row
     * evenly.
     */
    private fun lp(w: Int, h: Int, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // The swipe layout is the returned root, and the scroll view is its single child, as
        // SwipeRefreshLayout expects.
        swipe = SwipeRefreshLayout(ctx).apply {
            setColorSchemeColors(cPrimary)
        }
        val scroll = NestedScrollView(ctx).apply {
            setBackgroundColor(cBg)
            root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // RTL direction makes marginEnd and Gravity.END point left, so spacing in rows and
                // buttons follows right-to-left order.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                // The large bottom padding keeps the last card from ending flush with the screen
                // edge.
                setPadding(dp(12), dp(12), dp(12), dp(80))
            }
            addView(root)
        }
        swipe.addView(scroll)
        // Must follow the assignment of root, because buildHeader adds every section to it.
        buildHeader(ctx)
        // A pull reruns load with the current filters. load clears the refreshing spinner in its
        // finally block.
        swipe.setOnRefreshListener { load() }
        return swipe
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first load happens here because viewLifecycleOwner, which load launches on, only
        // exists once the view is created.
        load()
    }

    /**
     * searchJob is the pending debounced search and loadJob is the request in flight. Each is
     * cancelled before being replaced, so only the newest one can finish.
     */
    private var searchJob: kotlinx.coroutines.Job? = null
    private var loadJob: kotlinx.coroutines.Job? = null

    /** بناء شريط البحث + الفلاتر والعدّادات مرة واحدة. */
    private fun buildHeader(ctx: Context) {
        // Added first so the counters sit above the search box. It stays empty until renderSummary
        // or a fallback fills or clears it.
        sumBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(sumBox)

        // صندوق البحث والفلاتر
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(Color.WHITE, 14, cLine)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            layoutParams = lp(-1, -2).apply { topMargin = dp(10) }
        }
        // حقل البحث
        val search = EditText(ctx).apply {
            hint = "ابحث بالاسم أو الوصل أو الهاتف"
            textSize = 15f; typeface = font(false)
            isSingleLine = true
            background = rounded(cBg, 12, cLine)
            setPadding(dp(14), dp(6), dp(14), dp(6))
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(e: Editable?) {
                    // fQ updates on every keystroke, so a chip or segment tap during the debounce
                    // already uses the new text.
                    fQ = e?.toString()?.trim() ?: ""
                    // تأخير بسيط لتقليل الطلبات
                    searchJob?.cancel()
                    // Debounce: each change cancels the waiting job and schedules load after 450
                    // ms. Typing three letters in quick succession therefore sends one request,
                    // because the cancelled delays never reach load.
                    searchJob = viewLifecycleOwner.lifecycleScope.launch {
                        kotlinx.coroutines.delay(450)
                        load()
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        box.addView(search, lp(-1, dp(46)))

        // صف فلتر النوع
        val scroller = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = lp(-1, -2).apply { topMargin = dp(8) }
        }
        // Left empty here and filled by renderFilters. The horizontal scroller lets the five chips
        // run past the screen width.
        chipsRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        scroller.addView(chipsRow)
        box.addView(scroller)

        // Both segments start empty and get their buttons from fillSegment inside renderFilters.
        statusSeg = segment(ctx); box.addView(statusSeg)
        periodSeg = segment(ctx); box.addView(periodSeg)

        root.addView(box)

        progress = ProgressBar(ctx).apply {
            visibility = View.GONE
            layoutParams = lp(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(16) }
        }
        root.addView(progress)
        listBox = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = lp(-1, -2).apply { topMargin = dp(10) }
        }
        root.addView(listBox)
    }

    /** شريط أزرار مجزّأ لفلاتر الحالة والفترة. */
    private fun segment(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        background = rounded(cBg, 12); setPadding(dp(3), dp(3), dp(3), dp(3))
        layoutParams = lp(-1, -2).apply { topMargin = dp(8) }
    }

    /**
     * Rebuilds the segment from scratch each time with equal-width buttons. The option equal to
     * cur gets a white raised background. A tap first stores the value through onPick, then calls
     * load. The highlight itself moves only when renderFilters runs again on the next result.
     */
    private fun fillSegment(seg: LinearLayout, opts: List<Pair<String, String>>, cur: String,
                            onPick: (String) -> Unit) {
        seg.removeAllViews()
        opts.forEach { (value, label) ->
            val on = value == cur
            val b = tv(seg.context, label, 12.5f, if (on) cPrimary else Color.parseColor("#4B5563"), true)
            b.gravity = Gravity.CENTER
            b.setPadding(0, dp(7), 0, dp(7))
            b.maxLines = 1
            b.background = if (on) rounded(Color.WHITE, 9) else null
            if (on) b.elevation = dp(1).toFloat()
            b.setOnClickListener { onPick(value); load() }
            seg.addView(b, lp(0, -2, 1f))
        }
    }

    /** يرسم شريط الفلاتر (الأعداد من الخادم) + شريحا حالة/فترة. */
    private fun renderFilters(counts: Map<String, Int>) {
        val ctx = requireContext()
        chipsRow.removeAllViews()
        listOf(
            "" to "الكل", "paid" to "مدفوع", "insurance" to "تأمين",
            "debt" to "دين", "free" to "إنساني"
        ).forEach { (value, label) ->
            val on = value == fType
            val text = label + (counts[if (value.isEmpty()) "all" else value]?.let { "  $it" } ?: "")
            val chip = tv(ctx, text, 13f, if (on) Color.WHITE else Color.parseColor("#374151"), true).apply {
                background = if (on) rounded(cPrimary, 20) else rounded(cBg, 20, cLine)
                setPadding(dp(14), dp(6), dp(14), dp(6))
                // Setting fType before load makes the request, and the later redraw, use the new
                // type.
                setOnClickListener { fType = value; load() }
            }
            chipsRow.addView(chip, lp(-2, -2).apply { marginEnd = dp(6) })
        }
        fillSegment(statusSeg, listOf(
            "" to "كل الحالات", "due" to "عليها متبقي", "settled" to "مسددة"
        ), fStatus) { fStatus = it }
        fillSegment(periodSeg, listOf(
            "" to "الكل", "today" to "اليوم", "week" to "7 أيام", "month" to "الشهر"
        ), fPeriod) { fPeriod = it }
    }

    /** شريط العدّادات. */
    private fun renderSummary(r: InvoicesResponse) {
        val ctx = requireContext()
        sumBox.removeAllViews()
        // The four counters are split by chunked(2) into two rows of two cells.
        val items = listOf(
            Triple(r.summary.count.toString(), "فاتورة", cInk),
            Triple(money(r.summary.due), "قيمة الفواتير", cInk),
            Triple(money(r.summary.paid), "المقبوض", cOk),
            Triple(money(r.summary.remaining), "المتبقي", cWarn)
        )
        items.chunked(2).forEachIndexed { ri, pair ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
                // Only the second row gets a top margin, and only the first cell in a row gets an
                // end margin. This leaves a gap between cells without extra space at the outer
                // edges.
                layoutParams = lp(-1, -2).apply { if (ri > 0) topMargin = dp(8) } }
            pair.forEachIndexed { i, (v, cap, color) ->
                val cell = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = rounded(Color.WHITE, 14, cLine)
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    addView(tv(ctx, v, 17f, color, true).apply { maxLines = 1 })
                    addView(tv(ctx, cap, 11.5f, cT2, true))
                }
                row.addView(cell, lp(0, -2, 1f).apply { if (i == 0) marginEnd = dp(8) })
            }
            sumBox.addView(row)
        }
    }

    /** شارة نوع الدفع. */
    private fun typeChip(ctx: Context, t: String): TextView {
        // Any payment type other than insurance, free or debt, including "paid" and unknown
        // values, gets the paid style.
        val (label, color, bg) = when (t) {
            "insurance" -> Triple("تأمين", cPrimary, "#E8EEFC")
            "free" -> Triple("إنساني", cPurple, "#F3EFFD")
            "debt" -> Triple("دين", cWarn, "#FDF3E3")
            else -> Triple("مدفوع", cOk, "#E7F5EC")
        }
        return tv(ctx, label, 11.5f, color, true).apply {
            background = rounded(Color.parseColor(bg), 20)
            setPadding(dp(9), dp(1), dp(9), dp(1))
        }
    }

    /** بطاقة فاتورة واحدة. اللمس يفتح الواجهة المهيكلة (الفاتورة). */
    private fun card(ctx: Context, r: InvoiceRow): View {
        // This is null when the host is not MainActivity. Every click on the card then does
        // nothing through the safe calls.
        val main = activity as? MainActivity
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(Color.WHITE, 14, cLine)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = lp(-1, -2).apply { bottomMargin = dp(10) }
            setOnClickListener { main?.openInvoiceDetail(r.id) }
        }
        // رأس البطاقة: الاسم/الوصل + المبلغ/الحالة
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        head.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv(ctx, r.name.ifBlank { "—" }, 15f, cInk, true))
            addView(tv(ctx, "${r.receipt} · ${r.createdAt}", 11.5f, cT2))
        }, lp(0, -2, 1f))
        val amt = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
            // A free invoice shows a free label instead of its amount. For due or settled state, a
            // second line shows the remaining amount or a settled mark. Any other state, including
            // the empty state the fallbacks set, adds no second line.
            addView(tv(ctx, if (r.state == "free") "مجاني" else money(r.due), 16f,
                if (r.state == "free") cPurple else cInk, true))
            when (r.state) {
                "due" -> addView(tv(ctx, "متبقي ${money(r.remaining)}", 11.5f, cWarn, true))
                "settled" -> addView(tv(ctx, "مسددة ✓", 11.5f, cOk, true))
            }
        }
        head.addView(amt, lp(-2, -2))
        card.addView(head)

        // سطر الإحالة/المطالبة المالية + القائم إن وُجدت
        val meta = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = lp(-1, -2).apply { topMargin = dp(8) }
        }
        meta.addView(typeChip(ctx, r.paymentType))
        // Only non-blank parts are included, joined with a spaced dot. With none, the text view is
        // empty, but it still takes the space beside the chip.
        val parts = mutableListOf<String>()
        if (r.claimCompany.isNotBlank()) parts.add("🛡 ${r.claimCompany} · ${r.claimStatus}")
        if (r.fromCity.isNotBlank() || r.toCity.isNotBlank()) {
            // When only one city is known, the other is shown as a dash so the arrow still reads
            // from origin to destination.
            val a = r.fromCity.ifBlank { "—" }; val b = r.toCity.ifBlank { "—" }
            parts.add("$a ← $b")
        }
        if (r.creator.isNotBlank()) parts.add("👤 ${r.creator}")
        meta.addView(tv(ctx, parts.joinToString("  ·  "), 11.5f, Color.parseColor("#4B5563")).apply {
            maxLines = 2
        }, lp(0, -2, 1f).apply { marginStart = dp(8) })
        card.addView(meta)

        // شريط التحصيل
        if (r.state != "free" && r.due > 0) {
            val payRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = lp(-1, -2).apply { topMargin = dp(8) }
            }
            payRow.addView(tv(ctx, "مدفوع ${String.format(Locale.US, "%,.0f", r.paid)} من ${money(r.due)}",
                11f, cT2), lp(0, -2, 1f))
            payRow.addView(tv(ctx, "${r.pct}%", 11f, cT2, true))
            card.addView(payRow)
            card.addView(ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100; progress = r.pct
                progressTintList = ColorStateList.valueOf(
                    if (r.state == "due") Color.parseColor("#F59E0B") else cOk)
                progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#EEF0F4"))
            }, lp(-1, dp(6)).apply { topMargin = dp(4) })
        }

        // أزرار البطاقة
        val acts = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = lp(-1, dp(42)).apply { topMargin = dp(10) }
        }
        // A positive weight shares the row width, while weight 0 gives a fixed 46dp square. square
        // skips the end margin, so the last button sits flush.
        fun btn(text: String, fg: Int, bg: Int, weight: Float, square: Boolean = false, click: () -> Unit) {
            acts.addView(tv(ctx, text, 13f, fg, true).apply {
                gravity = Gravity.CENTER; background = rounded(bg, 10); setOnClickListener { click() }
            }, lp(if (weight > 0f) 0 else dp(46), -1, weight).apply { if (!square) marginEnd = dp(6) })
        }
        btn("الفاتورة", Color.WHITE, cPrimary, 1f) { main?.openInvoiceDetail(r.id) }
        // Opens the finance page for this invoice id and passes the invoice page path and id along
        // with it.
        btn("المالية", cPrimary, Color.parseColor("#E8EEFC"), 1f) { main?.openWebPage("/claim/new/${r.id}", "الإجراءات المالية", "/invoice/${r.id}", r.id) }
        btn("₪", Color.parseColor("#374151"), cBg, 0f, square = true) { main?.openAccounting(r.id) }
        card.addView(acts)
        return card
    }

    /** تحميل الفواتير من الخادم (مع سحب للتحديث). */
    fun load() {
        // load can be reached from delayed jobs and click handlers, so it returns early once the
        // fragment is detached or has no view.
        if (!isAdded || view == null) return             // حماية من الاستدعاء بعد إزالة العرض
        // The context is captured before launching so the fallbacks inside the coroutine do not
        // call requireContext again.
        val ctx = requireContext()
        progress.visibility = View.VISIBLE
        // Cancelling the previous job keeps an older, slower reply from overwriting the result of
        // a newer filter choice.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getInvoices(fType, fStatus, fPeriod, fQ)
                val data = resp.body()
                if (!resp.isSuccessful || data == null) {
                    // Only a 404 switches to the patients endpoint. Any other error code, or a
                    // successful reply with no body, shows the local copy.
                    if (resp.code() == 404) legacyLoad(ctx) else showOffline(ctx)
                    return@launch
                }
                // Filters and counters are redrawn before the list, so the selected chip always
                // matches the list below it.
                renderFilters(data.counts)
                renderSummary(data)
                listBox.removeAllViews()
                if (data.items.isEmpty()) {
                    listBox.addView(tv(ctx, "لا توجد فواتير بهذا الفلتر",
                        14f, Color.parseColor("#9CA3AF")).apply {
                        gravity = Gravity.CENTER; setPadding(0, dp(40), 0, dp(40))
                    }, lp(-1, -2))
                }
                data.items.forEach { listBox.addView(card(ctx, it)) }
            } catch (e: Exception) {
                // فشل الطلب → عرض النسخة المحفوظة (not after the fragment has left: then the
                // request was cancelled)
                if (isAdded && isActive) showOffline(ctx)
            } finally {
                // A cancelled load leaves the spinner alone, because the newer load that cancelled
                // it will clear it when it finishes.
                if (isActive) {
                    progress.visibility = View.GONE
                    swipe.isRefreshing = false
                }
            }
        }
    }

    /** توافق مع خادم لا يدعم واجهة الفواتير (404): عرض المرضى كفواتير. */
    private suspend fun legacyLoad(ctx: Context) {
        // Only the query and type filters are sent here, so status and period selections have no
        // effect on this path. A missing body yields an empty list instead of an error.
        val resp = ApiClient.get().getPatients(q = fQ, ptype = fType)
        val list = resp.body()?.patients.orEmpty()
        // An empty map leaves the chips without numbers, and the counters are cleared because this
        // endpoint gives no totals.
        renderFilters(emptyMap())
        sumBox.removeAllViews()
        listBox.removeAllViews()
        list.forEach { p ->
            listBox.addView(card(ctx, InvoiceRow(
                id = p.id, receipt = p.receiptNumber ?: "#${p.id}",
                name = p.fullName, paymentType = p.paymentType, due = p.price,
                state = if (p.paymentType != "free") "" else "free",
                createdAt = p.createdAt.take(16).replace('-', '/'))))
        }
    }

    /** احتياطي عند غياب الشبكة: الكاش المحلي، مع إظهار "عرض محفوظ". */
    private suspend fun showOffline(ctx: Context) {
        // Type is the only filter applied offline, done in memory after the database search by
        // query. Status and period are ignored.
        renderFilters(emptyMap())
        sumBox.removeAllViews()
        // The database call runs on the IO dispatcher. The rendering after it runs back on the
        // main thread of lifecycleScope.
        val list = withContext(Dispatchers.IO) {
            AppDatabase.get(ctx).patientDao().search(fQ)
        }.filter { fType.isEmpty() || it.paymentType == fType }
        listBox.removeAllViews()
        listBox.addView(tv(ctx, "عرض النسخة المحفوظة على الجهاز", 12.5f, cWarn, true)
            .apply { setPadding(0, 0, 0, dp(8)) })
        list.forEach { c ->
            val id = if (c.serverId > 0) c.serverId else c.localId
            listBox.addView(card(ctx, InvoiceRow(
                id = id,
                receipt = c.receiptNumber.ifEmpty { "WS-$id" },
                name = listOf(c.name, c.fatherName, c.familyName).filter { it.isNotBlank() }.joinToString(" "),
                paymentType = c.paymentType, due = c.price,
                state = if (c.paymentType == "free") "free" else "",
                createdAt = c.createdAt.take(16))))
        }
    }
}
