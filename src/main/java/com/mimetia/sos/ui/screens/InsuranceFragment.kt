/*
 * Shows insurance companies with their outstanding dues and claim counts, and lets users add,
 * rename and delete companies. The load method fetches an overview from the API into data. On
 * failure it falls back to the company list saved in the session, held in offline, which has names
 * only. renderHero and renderList rebuild their containers from whichever of the two is set. The
 * search text in fQ and the segment key in fSeg filter the list. Every successful add, rename or
 * delete calls load again, so the screen always redraws from fresh server data.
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
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.toColorInt
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.InsuranceCompany
import com.mimetia.sos.data.models.InsuranceOverview
import com.mimetia.sos.data.models.InsuranceStat
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

/**
 * شركات التأمين — المستحقات والمطالبات لكل شركة + إضافة/تعديل/حذف:
 * بحث/فلترة + صف إحصائيات لكل شركة.
 *
 * عند تعذّر جلب الملخّص نعرض القائمة المحفوظة محليًا بلا إحصائيات.
 */
class InsuranceFragment : Fragment() {

    /**
     * Assigned first in onCreateView, because every builder below reads colours, sizes and
     * factories from it.
     */
    private lateinit var ui: FleetUi
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    /**
     * These containers are built once and are cleared and refilled by renderHero, renderSeg and
     * renderList, so they must exist before load or a filter change runs.
     */
    private lateinit var heroBox: LinearLayout
    private lateinit var segBox: LinearLayout
    private lateinit var listBox: LinearLayout

    /**
     * Set by a successful load. While it is non-null, renderList uses it and ignores offline.
     */
    private var data: InsuranceOverview? = null
    /**
     * Only one of data and offline is non-null after a load: success clears this one, and failure
     * clears data.
     */
    private var offline: List<InsuranceCompany>? = null  // القائمة المحفوظة محليًا بلا إحصائيات

    /**
     * One of "all", "due" or "used". Any other value falls through to the keep-all branch in
     * renderList.
     */
    private var fSeg = "all"
    /**
     * Stored trimmed and lowercased, so matching in renderList is case-insensitive against
     * lowercased names.
     */
    private var fQ = ""

    /**
     * Builds the whole view tree in code. The swipe layout wraps a scroll view holding one
     * vertical column: hero, add row, search and segment box, progress bar, then the list. segBox
     * must be created before renderSeg is called below.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext(); ui = FleetUi(ctx)
        swipe = SwipeRefreshLayout(ctx).apply { setColorSchemeColors(ui.pri) }

        val root = NestedScrollView(ctx).apply { setBackgroundColor(ui.bg) }
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = Tr.dir
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(80))
        }
        root.addView(col); swipe.addView(root)

        heroBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }; col.addView(heroBox)

        // صف إضافة شركة
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(10) }
            val input = EditText(ctx).apply {
                hint = Tr.t("اسم شركة جديدة…"); textSize = 14f; typeface = ui.font(false)
                setSingleLine(); background = ui.rounded(Color.WHITE, 12, ui.line)
                setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6))
            }
            // A width of 0 with weight 1 lets the input take all space left after the add button.
            addView(input, ui.lp(0, ui.dp(48), 1f).apply { marginEnd = ui.dp(8) })
            addView(TextView(ctx).apply {
                text = Tr.t("➕ إضافة"); textSize = 15f; typeface = ui.font(true); setTextColor(Color.WHITE)
                gravity = Gravity.CENTER; background = ui.rounded(ui.bad, 12)
                setPadding(ui.dp(18), 0, ui.dp(18), 0)
                // The input view is passed in so addCompany can read it, flag an error on it and
                // clear it after a successful add.
                setOnClickListener { addCompany(input) }
            }, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48)))
        })

        // بحث + فلترة
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(Color.WHITE, 14, ui.line); setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
            layoutParams = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(10) }
            val search = EditText(ctx).apply {
                hint = Tr.t("ابحث باسم الشركة"); textSize = 14f; typeface = ui.font(false)
                setSingleLine(); background = ui.rounded(ui.bg, 12, ui.line)
                setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6))
            }
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                // Each keystroke re-filters the already loaded data locally. No network call is
                // made. For example, typing " Gulf " sets fQ to "gulf".
                override fun afterTextChanged(e: Editable?) { fQ = e?.toString()?.trim()?.lowercase() ?: ""; renderList() }
            })
            addView(search, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(46)))
            segBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }; addView(segBox)
        })
        renderSeg()

        progress = ProgressBar(ctx).apply { visibility = View.GONE
            layoutParams = ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui.dp(16) } }
        col.addView(progress)
        listBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(listBox.also { it.layoutParams = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(10) } })

        // Pull-to-refresh reruns the full fetch. The finally block in load stops the spinner.
        swipe.setOnRefreshListener { load() }
        return swipe
    }

    /**
     * The first fetch starts only after the view exists, because load launches on
     * viewLifecycleOwner.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { load() }

    /**
     * The selection callback re-renders the segment itself so the new key shows as selected, then
     * re-filters the list.
     */
    private fun renderSeg() {
        segBox.removeAllViews()
        segBox.addView(ui.segment(listOf("all" to "الكل", "due" to "عليها مستحق", "used" to "لها مرضى")
            .map { (k, t) -> k to Tr.t(t) }, fSeg) { fSeg = it; renderSeg(); renderList() })
    }

    /**
     * Public so it can be triggered from outside as well as by refresh and after edits. It returns
     * early when the fragment is not attached, because requireContext would throw.
     */
    fun load() {
        if (!isAdded) return
        progress.visibility = View.VISIBLE
        val ctx = requireContext(); val session = SessionManager(ctx)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().getInsuranceOverview()
                // Turns a non-2xx response into an exception so it takes the same offline fallback
                // path as a network error.
                if (!r.isSuccessful) throw IllegalStateException("http ${r.code()}")
                // After a good response, the registered (non-external) companies are saved as id
                // and name pairs. The save happens only when at least one remains, so an empty
                // result never overwrites an earlier saved list.
                data = r.body(); offline = null
                // حفظ الشركات المسجّلة (غير الخارجية) للعرض دون اتصال
                data?.companies?.filter { !it.external }?.map { InsuranceCompany(it.id, it.name) }?.takeIf { it.isNotEmpty() }?.let { session.saveInsuranceCompanies(it) }
            } catch (e: Exception) {
                data = null
                // Any failure, including a parse error, shows the saved names. This can be null if
                // nothing was ever saved, and renderList treats that as empty.
                offline = session.getSavedInsuranceCompanies()
            } finally {
                // Runs on both paths. The isAdded check skips view work if the fragment detached
                // while the request was in flight.
                if (isAdded) { progress.visibility = View.GONE; swipe.isRefreshing = false; renderHero(); renderList() }
            }
        }
    }

    /**
     * Without totals, it shows a card with the count of saved companies, which is 0 when offline
     * is null. Otherwise it shows the outstanding sum with pending, sent and received tiles.
     */
    private fun renderHero() {
        heroBox.removeAllViews()
        val td = data?.totals ?: run {
            // بلا إحصائيات: بطاقة بعدد الشركات المحفوظة
            heroBox.addView(ui.hero(Tr.t("🛡️ شركات التأمين"), Tr.t("${offline?.size ?: 0} شركة"), Tr.t("📴 عرض محلي بدون إحصائيات — اسحب للتحديث")))
            return
        }
        val h = ui.hero(Tr.t("🛡️ مستحق على شركات التأمين"), ui.money(td.outstanding),
            Tr.t("${td.companies} شركة • ${td.claims} مطالبة"))
        h.addView(ui.heroTiles(listOf(Tr.t("معلّقة") to td.pending.toString(), Tr.t("مرسلة") to td.sent.toString(), Tr.t("تم تحصيله") to ui.money(td.received))))
        heroBox.addView(h)
    }

    /**
     * Called on load, on search typing and on segment change. It always clears the list first, so
     * repeated calls never duplicate cards.
     */
    private fun renderList() {
        if (!isAdded) return // يحصّن ضد الاستدعاء بعد detach
        listBox.removeAllViews()
        // The online branch applies both the search and the segment filter, then returns so the
        // offline branch below never runs.
        data?.let { d ->
            val cs = d.companies.filter { c ->
                if (fQ.isNotEmpty() && !c.name.lowercase().contains(fQ)) return@filter false
                // "due" keeps companies with outstanding > 0. "used" keeps those with any patients
                // or claims. A company with 0 patients and 3 claims passes "used".
                when (fSeg) { "due" -> c.outstanding > 0; "used" -> c.patients > 0 || c.claims > 0; else -> true }
            }
            // Distinguishes a server that returned no companies at all from filters that excluded
            // every company.
            if (cs.isEmpty()) { msg(Tr.t(if (d.companies.isEmpty()) "لا توجد شركات مسجلة" else "لا توجد شركات مطابقة")); return }
            cs.forEach { listBox.addView(card(it, d.isAdmin)) }
            return
        }
        // بلا اتصال: القائمة المحفوظة محليًا مع البحث فقط
        val base = offline ?: emptyList()
        // Offline entries carry no stats, so only the search text applies and fSeg is ignored
        // here.
        val cs = base.filter { c -> if (fQ.isEmpty()) true else c.name.lowercase().contains(fQ) }
        if (cs.isEmpty()) { msg(Tr.t("لا توجد شركات")); return }
        cs.forEach { c ->
            listBox.addView(ui.card().apply { addView(ui.tv("🛡️ ${c.name}", 15f, ui.ink, true)) })
        }
    }

    private fun msg(t: String) {
        listBox.addView(ui.tv(t, 14f, ui.t2).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(30), 0, ui.dp(30)) })
    }

    /**
     * Picks one letter for the avatar from the first word. A word starting with the two-letter
     * Arabic article and longer than two characters yields its third character: "التأمين" gives
     * "ت". A blank name yields "".
     */
    private fun initial(n: String): String { val first = n.trim().split(" ").firstOrNull() ?: ""; return if (first.startsWith("ال") && first.length > 2) first.substring(2, 3) else first.take(1) }

    /**
     * Builds one company card: avatar, name and patient line, outstanding amount, an optional
     * stats row and a footer. isAdmin comes from the overview response, not from the session.
     */
    private fun card(c: InsuranceStat, isAdmin: Boolean): View {
        val ctx = requireContext()
        val card = ui.card()
        // Companies that owe money get a differently tinted border to stand out in the list.
        if (c.outstanding > 0) card.background = ui.rounded(Color.WHITE, 14, "#FCD9A8".toColorInt())

        card.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // External companies, which appear in records but are not in the registered list, use
            // the warning colour for the avatar and subtitle.
            addView(ui.tv(initial(c.name), 17f, if (c.external) ui.warn else ui.pri, true).apply {
                gravity = Gravity.CENTER; background = ui.rounded(if (c.external) "#FFF7ED".toColorInt() else "#E8EEFC".toColorInt(), 12)
            }, ui.lp(ui.dp(42), ui.dp(42)).apply { marginEnd = ui.dp(10) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.tv(c.name, 15.5f, ui.ink, true))
                addView(ui.tv(
                    Tr.t("${c.patients} مريض") +
                    (if (c.patientsMonth > 0) Tr.t(" • ${c.patientsMonth} هذا الشهر") else "") +
                    (if (c.external) Tr.t(" • غير مسجّلة بالقائمة") else ""),
                    12f, if (c.external) ui.warn else ui.t2))
            }, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.END
                addView(ui.tv(ui.money(c.outstanding), 16f, if (c.outstanding > 0) ui.warn else "#94A3B8".toColorInt(), true))
                addView(ui.tv(Tr.t("مستحق"), 10.5f, ui.t2, true))
            })
        })

        if (c.claims > 0) {
            // Shown only when the company has claims. The fourth amount is empty, so the rejected
            // column shows a count but no sum.
            card.addView(ui.statsRow(listOf(
                Triple(Tr.t("معلّقة"), c.pending.toString(), ui.ink),
                Triple(Tr.t("مرسلة"), c.sent.toString(), ui.ink),
                Triple(Tr.t("مستلمة"), c.received.toString(), ui.ok),
                Triple(Tr.t("مرفوضة"), c.rejected.toString(), if (c.rejected > 0) ui.bad else ui.ink),
            ), listOf(ui.money(c.pendingAmount), ui.money(c.sentAmount), ui.money(c.receivedAmount), "")))
        }

        // Footer: edit/delete (admin, registered companies only) + last claim
        val foot = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(10) } }
        // Rename and delete act on a registered id, so they are offered only to admins and never
        // for external companies.
        if (isAdmin && !c.external) {
            foot.addView(ui.chip(Tr.t("✏️ تعديل"), "#1D4ED8", "#E8EEFC") { rename(c) })
            foot.addView(ui.chip(Tr.t("🗑 حذف"), "#DC2626", "#FDECEC") { confirmDelete(c) })
        }
        // This zero-width, weight-1 spacer pushes the last-claim text to the end edge.
        foot.addView(View(ctx), ui.lp(0, 1, 1f))
        foot.addView(ui.tv(if (c.lastClaim == null) Tr.t("لا مطالبات") else Tr.t("آخر مطالبة: ${c.lastClaim}"), 11f, ui.t2))
        card.addView(foot)
        return card
    }

    // --- إضافة / تعديل / حذف ---
    private fun addCompany(et: EditText) {
        // The name is trimmed before sending. A blank name sets an inline error and makes no
        // request.
        val ctx = requireContext()
        val name = et.text.toString().trim()
        if (name.isEmpty()) { et.error = Tr.t("أدخل اسم الشركة"); return }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().createInsurance(JsonObject().apply { addProperty("name", name) })
                // The input is cleared only on success. Any 400 response is reported as a
                // duplicate name, and any other code is shown as a number.
                if (r.isSuccessful) { et.text.clear(); Toast.makeText(ctx, Tr.t("تمت إضافة الشركة"), Toast.LENGTH_SHORT).show(); load() }
                else Toast.makeText(ctx, Tr.t(if (r.code() == 400) "الشركة موجودة مسبقًا" else "تعذّر الإضافة (${r.code()})"), Toast.LENGTH_SHORT).show()
            } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, Tr.t("خطأ في الاتصال"), Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * The dialog's input starts with the current name and the cursor at its end.
     */
    private fun rename(c: InsuranceStat) {
        val ctx = requireContext()
        val et = EditText(ctx).apply { setText(c.name); setSingleLine(); textSize = 16f; setSelection(text.length) }
        val host = FrameLayout(ctx).apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0); addView(et) }
        val d = AlertDialog.Builder(ctx).setTitle(Tr.t("✏️ تعديل اسم الشركة"))
            .setMessage(Tr.t("يُحدَّث الاسم في الحالات والمطالبات المرتبطة أيضًا."))
            .setView(host).setPositiveButton(Tr.t("حفظ"), null).setNegativeButton(Tr.t("إلغاء"), null).create()
        // The positive button gets its own click handler after the dialog is shown, replacing the
        // default one. So an empty name or a failed request leaves the dialog open, and it closes
        // only on success.
        d.setOnShowListener {
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val n = et.text.toString().trim()
                if (n.isEmpty()) { et.error = Tr.t("أدخل الاسم"); return@setOnClickListener }
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().renameInsurance(c.id, JsonObject().apply { addProperty("name", n) })
                        // On success it dismisses, then reloads so the list and totals show the
                        // new name. A 400 is reported as a name clash.
                        if (r.isSuccessful) { d.dismiss(); Toast.makeText(ctx, Tr.t("تم حفظ الاسم"), Toast.LENGTH_SHORT).show(); load() }
                        else Toast.makeText(ctx, Tr.t(if (r.code() == 400) "يوجد شركة بهذا الاسم" else "تعذّر الحفظ (${r.code()})"), Toast.LENGTH_SHORT).show()
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, Tr.t("خطأ في الاتصال"), Toast.LENGTH_SHORT).show() }
                }
            }
        }
        d.show()
    }

    /**
     * Asks for confirmation before calling delete.
     */
    private fun confirmDelete(c: InsuranceStat) {
        val ctx = requireContext()
        // The count warning is added only when patients or claims are linked, so a company with 0
        // of each gets the plain message.
        val extra = if (c.patients > 0 || c.claims > 0) Tr.t("\nمرتبط بها ${c.patients} مريض و${c.claims} مطالبة — ستبقى سجلاتهم كما هي.") else ""
        AlertDialog.Builder(ctx).setTitle(Tr.t("حذف ${c.name}؟"))
            .setMessage(Tr.t("ستختفي من قائمة الاختيار." + extra))
            .setPositiveButton(Tr.t("حذف")) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().deleteInsurance(c.id)
                        // The list reloads only after a successful delete. A failure just shows a
                        // toast and keeps the current cards.
                        Toast.makeText(ctx, Tr.t(if (r.isSuccessful) "تم الحذف" else "تعذّر الحذف"), Toast.LENGTH_SHORT).show()
                        if (r.isSuccessful) load()
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, Tr.t("خطأ في الاتصال"), Toast.LENGTH_SHORT).show() }
                }
            }.setNegativeButton(Tr.t("إلغاء"), null).show()
    }
}
