/*
 * Shows a filterable, paged list of accounting payments with a summary header, fetched through
 * ApiClient. build() runs lazily from the first load() and creates the search box, the period and
 * method chip rows, and the list container. Typing or picking a chip updates the shared filter
 * fields and calls reload(), which resets paging before load(). load() keeps a single request in
 * flight, merges each returned page into items, and hands off to render(). render() redraws the
 * totals header and a date-grouped list, and adds a load-more button while pages remain.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.AccPayment
import com.mimetia.sos.data.models.AccPayments
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AccPaymentsFragment : AccBase() {

    /**
     * Period key sent to the API; it is also matched against the chip values and used to look up
     * the header label in render().
     */
    var period = "month"
    /**
     * An empty string means no method filter and matches the first method chip.
     */
    var method = ""
    /**
     * Trimmed search text; setText(q) in build() puts it back into a recreated field.
     */
    private var q = ""
    private var page = 1
    /**
     * Rows gathered across loaded pages, in the order they arrived.
     */
    private val items = ArrayList<AccPayment>()
    private var data: AccPayments? = null
    private lateinit var head: LinearLayout
    private lateinit var listBox: LinearLayout
    /**
     * head and listBox are lateinit and are only set in build(), so load() checks this flag before
     * anything touches them.
     */
    private var built = false
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    private fun build() {
        val c = requireContext()
        body.removeAllViews()
        head = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        body.addView(head)

        val searchCard = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(Color.WHITE, 14, ui.line); setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        }
        searchCard.addView(EditText(c).apply {
            hint = "ابحث باسم المريض أو رقم الإيصال أو الهاتف"; textSize = 14f; typeface = ui.font(false)
            setSingleLine(); background = ui.rounded(ui.bg, 12, ui.line)
            setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6)); setText(q)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, cc: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, cc: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    q = s?.toString()?.trim() ?: ""
                    // Debounce: restart the pending search on every keystroke
                    searchJob?.cancel()
                    // The job runs in the view lifecycle scope, so a pending search is dropped
                    // when the view is destroyed.
                    searchJob = this@AccPaymentsFragment.viewLifecycleOwner.lifecycleScope.launch { delay(450); reload() }
                }
            })
        }, ui.lp(-1, ui.dp(46)))
        val chips = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        searchCard.addView(chips)
        body.addView(searchCard)

        // Each pick redraws both chip rows, so the highlighted chip always follows the current
        // period and method.
        fun renderChips(holder: LinearLayout) {
            holder.removeAllViews()
            holder.addView(chipRow(listOf("today" to "اليوم", "week" to "7 أيام", "month" to "هذا الشهر", "prev" to "الشهر الماضي", "year" to "السنة", "all" to "الكل"), period) { period = it; renderChips(holder); reload() })
            holder.addView(chipRow(listOf("" to "كل الطرق", "cash" to "كاش", "bank" to "بنك", "check" to "شيك", "insurance" to "تأمين", "promissory" to "كمبيالة", "waive" to "إعفاء"), method) { method = it; renderChips(holder); reload() })
        }
        renderChips(chips)

        listBox = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; background = ui.rounded(Color.WHITE, 16, ui.line)
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        }
        body.addView(listBox)
        built = true
    }

    /**
     * Chip labels are shown in a right-to-left scrollable row, and onPick receives the chip's
     * value rather than its label.
     */
    private fun chipRow(opts: List<Pair<String, String>>, cur: String, onPick: (String) -> Unit): View {
        val c = requireContext()
        val sc = HorizontalScrollView(c).apply { isHorizontalScrollBarEnabled = false; layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(8) } }
        val row = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
        for ((v, lbl) in opts) {
            val on = v == cur
            row.addView(ui.tv(lbl, 12.5f, if (on) Color.WHITE else Color.parseColor("#374151"), true).apply {
                background = if (on) ui.rounded(ui.pri, 20) else ui.rounded(ui.bg, 20, ui.line)
                setPadding(ui.dp(13), ui.dp(6), ui.dp(13), ui.dp(6)); setOnClickListener { onPick(v) }
            }, ui.lp(-2, -2).apply { marginEnd = ui.dp(6) })
        }
        sc.addView(row); return sc
    }

    /**
     * Setting isRefreshing here also makes load() clear items, since page is 1.
     */
    fun reload() { page = 1; items.clear(); swipe.isRefreshing = true; load() }

    override fun load() {
        if (!built) build()
        if (swipe.isRefreshing && page == 1) items.clear()
        // Cancelling the previous job keeps a slow reply for older filters from overwriting newer
        // results.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().getAccPayments(period, method, q, page)
                // The fragment may be detached while the request is suspended, so views are left
                // untouched.
                if (!isAdded) return@launch
                val b = r.body()
                if (r.isSuccessful && b != null) {
                    // A first page replaces the list and later pages append to it. For example, a
                    // page 2 reply adds its rows after page 1's.
                    data = b; if (b.page == 1) items.clear(); items.addAll(b.items); render()
                } else {
                    // A 403 reply gets its own permission message, and any other failure shows its
                    // status code.
                    listBox.removeAllViews(); listBox.addView(msg(if (r.code() == 403) "لا تملك صلاحية المحاسبة" else "تعذّر التحميل (${r.code()})"))
                }
            } catch (_: Exception) { if (isAdded && isActive) { listBox.removeAllViews(); listBox.addView(msg("تعذّر التحميل — تحقق من الاتصال")) } }
            finally { if (isAdded && isActive) swipe.isRefreshing = false }
        }
    }

    private fun render() {
        val d = data ?: return
        val c = requireContext()
        head.removeAllViews()
        val label = mapOf("today" to "اليوم", "week" to "آخر 7 أيام", "month" to "هذا الشهر", "prev" to "الشهر الماضي", "year" to "هذه السنة", "all" to "الكل")[period] ?: ""
        val hero = ui.hero("💵 مجموع الدفعات — $label", ui.money(d.total), "${d.count} دفعة • ${d.patients} مريض" + if (d.waived > 0) " • إعفاءات ${ui.money(d.waived)}" else "")
        // The tiles are the average payment followed by at most the first two method totals.
        hero.addView(ui.heroTiles(listOf("متوسط الدفعة" to ui.money(d.avg)) + d.methods.take(2).map { it.label to ui.money(it.amount) }))
        head.addView(hero)

        listBox.removeAllViews()
        if (items.isEmpty()) { listBox.addView(msg("لا توجد دفعات في هذه الفترة")); return }
        // Group rows by date; each new date gets a header with the day's total excluding waivers
        var lastDate = ""
        for (p in items) {
            // A header starts whenever the date differs from the previous row, so grouping follows
            // the order of items.
            if (p.date != lastDate) {
                lastDate = p.date
                // Example: cash 100 and waive 50 on the same date give a header total of 100.
                val dayTotal = items.filter { it.date == p.date && it.method != "waive" }.sumOf { it.amount }
                listBox.addView(LinearLayout(c).apply {
                    orientation = LinearLayout.HORIZONTAL; setBackgroundColor(Color.parseColor("#F8FAFC"))
                    setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7))
                }.also {
                    it.addView(ui.tv("📅 ${p.date}", 12.5f, Color.parseColor("#475569"), true), ui.lp(0, -2, 1f))
                    it.addView(ui.tv(ui.money(dayTotal), 12.5f, Color.parseColor("#475569"), true))
                })
            } else listBox.addView(divider(), ui.lp(-1, ui.dp(1)))
            // Edit and delete rights come from the response, and any change reloads from page 1.
            listBox.addView(payRow(p, true, d.canEdit, d.canDelete) { reload() })
        }
        if (d.page < d.pages) {
            listBox.addView(ui.tv("⬇️ تحميل المزيد (${items.size} من ${d.count})", 14f, ui.pri, true).apply {
                gravity = android.view.Gravity.CENTER; setPadding(0, ui.dp(14), 0, ui.dp(14))
                // Disabling the button blocks double taps. Calling load() instead of reload()
                // keeps the existing rows, because page is no longer 1.
                setOnClickListener { isEnabled = false; page = d.page + 1; text = "جارٍ التحميل…"; load() }
            })
        }
    }
}
