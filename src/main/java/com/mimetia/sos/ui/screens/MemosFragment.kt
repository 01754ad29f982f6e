/*
 * Builds a right-to-left memo list screen entirely in code, with a debounced search box, a
 * scrolling row of filter tabs showing counts, and one card per memo. onCreateView assembles the
 * view tree and keeps references to the swipe layout, list container, search field and tab row,
 * then onViewCreated draws the tabs and calls load. load fetches memos for the current tab and
 * query, replaces the shared rows list and counts object, and redraws both tabs and list. Typing,
 * search, tab taps, pull-to-refresh, resume and successful deletes all go through load. Viewing,
 * printing, creating and editing are handed to the host activity as web paths.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import kotlinx.coroutines.launch

/**
 * المذكرات والكتب الرسمية — قائمة native مع بحث وتبويبات.
 * العرض/الطباعة A4 تُفتَح داخل صفحة الويب (/memos/{id}/print).
 */
class MemosFragment : Fragment() {

    /**
     * Created in onCreateView. Every dp, text, colour and background helper used below goes
     * through it, so nothing may draw before onCreateView runs.
     */
    private lateinit var ui: FleetUi
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var listBox: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var tabsRow: LinearLayout

    /**
     * Trimmed search text, written only by the text watcher and sent with every load. It also
     * chooses the empty-list message.
     */
    private var q = ""
    private var tab = ""          // '' | inbox | sent | draft | urgent
    /**
     * Counts object from the last successful response. cnt reads it and falls back to 0 before the
     * first load or when a key is missing.
     */
    private var counts = JsonObject()
    /**
     * Cleared and refilled on each successful parse. When a request fails before parsing, the old
     * rows stay in memory, but drawList shows only the error message.
     */
    private val rows = mutableListOf<Memo>()
    /**
     * Main-thread handler. Every keystroke, explicit search and onDestroyView clears its queue, so
     * at most one delayed load is ever pending.
     */
    private val debounce = Handler(Looper.getMainLooper())
    /**
     * Makes the first onResume skip its reload, because onViewCreated has just loaded.
     * onDestroyView resets it, so a recreated view also avoids a double request.
     */
    private var resumedOnce = false
    /**
     * Number of the newest load. Responses from older loads are dropped when they arrive.
     */
    private var loadSeq = 0

    /**
     * One parsed list item. Text fields default to "" and flags to false when missing or JSON
     * null, while id has no fallback.
     */
    private data class Memo(
        val id: Int, val number: String, val date: String, val subject: String,
        val body: String, val toName: String, val toOrg: String, val fromName: String,
        val priority: String, val status: String, val docType: String, val docTypeAr: String,
        val inbox: Boolean, val unread: Boolean, val canEdit: Boolean
    )

    /**
     * Nesting is frame > swipe > scroll > content. The button is added to the frame, outside the
     * scroll, so it stays pinned while the list moves.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext()
        ui = FleetUi(ctx)

        swipe = SwipeRefreshLayout(ctx).apply { setColorSchemeColors(ui.pri) }
        val frame = FrameLayout(ctx)
        val scroll = NestedScrollView(ctx).apply { setBackgroundColor(ui.bg) }
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // The 96dp bottom padding keeps the last card clear of the 54dp button plus its 16dp
            // margin (70dp).
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(96))
        }
        scroll.addView(content)
        swipe.addView(scroll)
        frame.addView(swipe)

        // عنوان
        content.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.tv("المذكرات والكتب الرسمية", 19f, ui.ink, true))
            addView(ui.tv("كتب بترويسة المركز — جاهزة للطباعة A4 من الهاتف", 12f, ui.t2, true))
        })

        // شريط بحث
        val searchBox = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(Color.WHITE, 16, ui.line)
            setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
        }
        etSearch = EditText(ctx).apply {
            hint = "🔍  الموضوع، الرقم، الجهة، النص…"
            textSize = 13.5f
            typeface = ui.font(false)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            background = ui.rounded(Color.parseColor("#F8FAFC"), 12, ui.line)
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            addTextChangedListener(object : TextWatcher {
                // Text is trimmed first, so adding a trailing space equals q and returns early.
                // Any other change cancels the pending load and schedules a new one 450 ms later,
                // so quickly typing three letters sends one request.
                override fun afterTextChanged(e: Editable?) {
                    val nv = e?.toString()?.trim().orEmpty()
                    if (nv == q) return
                    q = nv
                    debounce.removeCallbacksAndMessages(null)
                    debounce.postDelayed({ load() }, 450)
                }
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
            // The keyboard search key skips the wait. q is already current from the watcher, so it
            // only drops the pending callback and loads now.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { debounce.removeCallbacksAndMessages(null); load(); true } else false
            }
        }
        searchBox.addView(etSearch, ui.lp(-1, ui.dp(44)))

        tabsRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
        /**
         * The five tabs with their counts can be wider than the screen, so they sit in a
         * horizontal scroller with no bar.
         */
        searchBox.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(tabsRow) },
            ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        content.addView(searchBox, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })

        listBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content.addView(listBox, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })

        // زر "كتاب جديد"
        val fab = ui.tv("＋  كتاب جديد", 15f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = ui.rounded(ui.pri, 18)
            elevation = ui.dp(6).toFloat()
            setPadding(ui.dp(20), 0, ui.dp(20), 0)
            setOnClickListener { web("/memos/new", "كتاب رسمي جديد") }
        }
        /**
         * Gravity.LEFT is absolute, so the button stays on the left even though the content is
         * laid out right-to-left.
         */
        frame.addView(fab, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(54), Gravity.BOTTOM or Gravity.LEFT).apply { setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(16)) })

        /**
         * Pull-to-refresh reloads with whatever tab and query are current.
         */
        swipe.setOnRefreshListener { load() }
        return frame
    }

    /**
     * Tabs are drawn before the first response arrives, so they show counts of 0 until load
     * redraws them.
     */
    override fun onViewCreated(v: View, s: Bundle?) {
        drawTabs()
        load()
    }

    override fun onResume() {
        super.onResume()
        // أعد تحميل القائمة عند العودة إلى الشاشة.
        if (resumedOnce) load()
        resumedOnce = true
    }

    /**
     * Removes a debounced load that could still fire after the view is gone. load also returns
     * early when view is null.
     */
    override fun onDestroyView() {
        debounce.removeCallbacksAndMessages(null)
        resumedOnce = false
        super.onDestroyView()
    }

    /**
     * Does nothing when the host is not MainActivity.
     */
    private fun web(path: String, title: String) {
        (activity as? MainActivity)?.openWebPage(path, title)
    }

    // ── بيانات ──────────────────────────────────────────────
    private fun str(o: JsonObject, k: String) =
        o.get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    /**
     * Like str above, a missing key or JSON null gives a default, here false, instead of throwing.
     */
    private fun bool(o: JsonObject, k: String) =
        o.get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
    private fun cnt(k: String) =
        counts.get(k)?.takeIf { !it.isJsonNull }?.asInt ?: 0

    /**
     * Returns early without a view, because swipe and the view lifecycle owner are needed. The
     * coroutine runs in the view's lifecycle scope, so it is cancelled with the view.
     */
    internal fun load() {
        if (!isAdded || view == null) return
        swipe.isRefreshing = true
        val seq = ++loadSeq
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().getMemosV2(tab, q)
                if (seq != loadSeq) return@launch
                val b = r.body()
                // A failed status or an empty body is turned into an exception, so both end in the
                // catch branch and its retry message.
                if (!r.isSuccessful || b == null) throw Exception("http ${r.code()}")
                // A response without counts gives an empty object, so every tab shows 0.
                counts = b.getAsJsonObject("counts") ?: JsonObject()
                rows.clear()
                // A missing items array leaves rows empty, which shows the empty-state message. An
                // item without id throws and sends the whole load to the error branch.
                b.getAsJsonArray("items")?.forEach { el ->
                    val o = el.asJsonObject
                    rows.add(Memo(
                        id = o.get("id").asInt,
                        number = str(o, "memo_number"), date = str(o, "memo_date"),
                        subject = str(o, "subject"), body = str(o, "body"),
                        toName = str(o, "to_name"), toOrg = str(o, "to_org"),
                        fromName = str(o, "from_name"), priority = str(o, "priority"),
                        status = str(o, "status"),
                        docType = str(o, "doc_type").ifBlank { "memo" },
                        docTypeAr = str(o, "doc_type_ar"),
                        inbox = bool(o, "inbox"), unread = bool(o, "unread"),
                        canEdit = bool(o, "can_edit")))
                }
                // Tabs are redrawn only on success, so failed loads keep the previous counts.
                drawTabs()
                drawList(null)
            } catch (e: Exception) {
                if (seq == loadSeq) drawList("تعذّر تحميل المذكرات — اسحب للأسفل لإعادة المحاولة")
            } finally {
                // Runs on success, failure and cancellation, but touches the spinner only while
                // the fragment is still added and this is the newest load.
                if (isAdded && seq == loadSeq) swipe.isRefreshing = false
            }
        }
    }

    // ── التبويبات ──────────────────────────────────────────
    private fun drawTabs() {
        // Rebuilds all five chips from scratch on each call. The selected chip is filled with
        // ui.side and gets white text.
        if (!isAdded) return
        tabsRow.removeAllViews()
        listOf(
            "" to "الكل", "inbox" to "الوارد", "sent" to "المُرسلة",
            "draft" to "المسودات", "urgent" to "العاجلة"
        ).forEach { (key, label) ->
            val n = when (key) { "" -> cnt("all"); "inbox" -> if (cnt("unread") > 0) cnt("unread") else cnt("inbox"); else -> cnt(key) }
            val on = tab == key
            tabsRow.addView(ui.tv("$label  $n", 12.5f, if (on) Color.WHITE else Color.parseColor("#475569"), true).apply {
                gravity = Gravity.CENTER
                setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6))
                background = if (on) ui.rounded(ui.side, 20) else
                    ui.rounded(if (key == "inbox" && cnt("unread") > 0) Color.parseColor("#EFF6FF") else Color.WHITE, 20,
                        if (key == "inbox" && cnt("unread") > 0) Color.parseColor("#93C5FD") else Color.parseColor("#E2E8F0"))
                // Redrawing before load marks the new selection at once, while the list and counts
                // update when the response arrives.
                setOnClickListener { tab = key; drawTabs(); load() }
            }, ui.lp(-2, -2).apply { marginEnd = ui.dp(6) })
        }
    }

    // ── القائمة ─────────────────────────────────────────────
    private fun drawList(err: String?) {
        // An error message takes precedence. Otherwise an empty list shows a "no matches" text
        // that quotes q when a search is active, or an invitation to write the first memo.
        if (!isAdded) return
        listBox.removeAllViews()
        if (err != null || rows.isEmpty()) {
            listBox.addView(ui.tv(
                err ?: if (q.isNotEmpty()) "لا نتائج مطابقة لـ «$q»" else "لا توجد كتب بعد — اضغط «كتاب جديد» لكتابة أول كتاب رسمي",
                14f, Color.parseColor("#94A3B8"), true).apply {
                gravity = Gravity.CENTER; setPadding(ui.dp(16), ui.dp(40), ui.dp(16), ui.dp(40))
                background = ui.rounded(Color.WHITE, 16, ui.line)
            })
            return
        }
        // Cards are appended in the order the server returned them.
        rows.forEach { listBox.addView(card(it)) }
    }

    /**
     * The border shows red for urgent, blue for unread, grey otherwise, so urgency wins when both
     * apply. Unread also gets a light blue fill. Tapping anywhere on the card opens the same print
     * page as the print button.
     */
    private fun card(m: Memo): View {
        val ctx = requireContext()
        val urgent = m.priority == "urgent"
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(10))
            background = ui.rounded(
                if (m.unread) Color.parseColor("#F5F8FF") else Color.WHITE, 16,
                Color.parseColor(if (urgent) "#FCA5A5" else if (m.unread) "#93C5FD" else "#E7EAF0"))
            layoutParams = ui.lp(-1, -2).apply { bottomMargin = ui.dp(10) }
            setOnClickListener { web("/memos/${m.id}/print", m.subject.ifBlank { "كتاب رسمي" }) }

            // الرأس
            val (icon, fg, bg) = when (m.docType) {
                "circular" -> Triple("📢", "#B45309", "#FEF3C7")
                "letter"   -> Triple("✉", "#15803D", "#ECFDF5")
                "decision" -> Triple("⚖", "#7C3AED", "#F3E8FF")
                else       -> Triple("📄", "#1D4ED8", "#E8EEFC")
            }
            // Header row: the type icon box, a title column whose weight of 1 takes the remaining
            // width, and an unread dot only when unread. Unknown types, including the "memo"
            // default, get the blue document icon.
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP
                addView(ui.tv(icon, 17f, Color.parseColor(fg), true).apply {
                    gravity = Gravity.CENTER
                    background = ui.rounded(Color.parseColor(bg), 12)
                }, ui.lp(ui.dp(42), ui.dp(42)).apply { marginEnd = ui.dp(10) })
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.tv(m.subject.ifBlank { "بدون موضوع" }, 15f, ui.ink, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                    // Number and date are wrapped in left-to-right isolate marks so digits and
                    // slashes keep their order inside right-to-left text. An empty type label is
                    // filtered out before joining.
                    addView(ui.tv(listOf(m.docTypeAr, "\u2066${m.number}\u2069", "\u2066${m.date}\u2069")
                        .filter { it.isNotBlank() }.joinToString("  •  "), 11.5f, ui.t2, true).apply { maxLines = 1 })
                }, ui.lp(0, -2, 1f))
                if (m.unread) addView(View(ctx).apply { background = ui.rounded(ui.pri, 6) }, ui.lp(ui.dp(10), ui.dp(10)).apply { topMargin = ui.dp(6) })
            })

            // Recipient name and organisation are joined with a dash, and the line is left out
            // entirely when both are blank.
            listOf(m.toName, m.toOrg).filter { it.isNotBlank() }.joinToString(" — ").takeIf { it.isNotBlank() }?.let {
                addView(ui.tv("← $it", 12.5f, Color.parseColor("#334155"), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, ui.dp(8), 0, 0) })
            }
            if (m.inbox) addView(ui.tv("📥 وارد من: ${m.fromName}", 12f, ui.pri, true).apply { maxLines = 1; setPadding(0, ui.dp(4), 0, 0) })
            // Newlines become spaces so the two-line preview fills with text instead of breaking
            // early.
            if (m.body.isNotBlank()) addView(ui.tv(m.body.replace('\n', ' '), 12f, ui.t2).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, ui.dp(6), 0, 0) })

            // بادجات الحالة
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(8), 0, 0)
                // Any status other than draft or read, including an empty one, gets the "sent"
                // badge.
                when (m.status) {
                    "draft" -> addView(ui.tag("مسودة", "#475569", "#F1F5F9"))
                    "read"  -> addView(ui.tag("مقروءة", "#15803D", "#DCFCE7"))
                    else    -> addView(ui.tag("مُرسلة", "#1D4ED8", "#E8EEFC"))
                }
                // Only one priority badge is shown, and urgent takes precedence over high.
                if (urgent) addView(ui.tag("عاجل", "#DC2626", "#FEE2E2"))
                else if (m.priority == "high") addView(ui.tag("مهم", "#B45309", "#FEF3C7"))
            })

            // إجراءات سريعة
            addView(View(ctx).apply { setBackgroundColor(Color.parseColor("#F1F3F7")) }, ui.lp(-1, ui.dp(1)).apply { topMargin = ui.dp(10) })
            // The print action is always present. Edit and delete appear only when canEdit is
            // true. Weights of 1.4 and 1 make print wider, and delete has a fixed 46dp width.
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, ui.dp(10), 0, 0)
                addView(cardAct("🖨 عرض وطباعة", primary = true) {
                    web("/memos/${m.id}/print", m.subject.ifBlank { "كتاب رسمي" })
                }, ui.lp(0, ui.dp(40), 1.4f).apply { marginEnd = ui.dp(6) })
                if (m.canEdit) {
                    addView(cardAct("✏️ تعديل") { web("/memos/${m.id}/edit", "تعديل ${m.number}") },
                        ui.lp(0, ui.dp(40), 1f).apply { marginEnd = ui.dp(6) })
                    addView(cardAct("🗑", danger = true) { confirmDelete(m) }, ui.lp(ui.dp(46), ui.dp(40)))
                }
            })
        }
    }

    /**
     * When both flags are set, primary wins for both the text colour and the filled background.
     */
    private fun cardAct(label: String, primary: Boolean = false, danger: Boolean = false, onClick: () -> Unit): TextView {
        return ui.tv(label, 12.5f, if (primary) Color.WHITE else if (danger) ui.bad else Color.parseColor("#334155"), true).apply {
            gravity = Gravity.CENTER
            background = if (primary) ui.rounded(ui.pri, 11) else ui.rounded(Color.WHITE, 11, Color.parseColor("#E2E8F0"))
            setOnClickListener { onClick() }
        }
    }

    /**
     * Nothing is sent until the positive button is pressed. Success shows a toast and reloads, so
     * the card and counts refresh. A failed status shows its code, and a thrown exception shows a
     * connection message.
     */
    private fun confirmDelete(m: Memo) {
        AlertDialog.Builder(requireContext())
            .setTitle("حذف الكتاب")
            .setMessage("سيتم حذف «${m.subject}» (${m.number}) نهائيًا.")
            .setPositiveButton("حذف") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().deleteMemo(m.id)
                        if (r.isSuccessful) { toast("✅ تم الحذف"); load() }
                        else toast("❌ تعذّر الحذف (${r.code()})")
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { toast("❌ تعذّر الاتصال بالسيرفر") }
                }
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /**
     * Checks isAdded because it may be called from a coroutine that finishes after the fragment is
     * detached.
     */
    internal fun toast(t: String) { if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_SHORT).show() }
}
