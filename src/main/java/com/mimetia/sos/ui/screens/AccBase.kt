package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.AccPayment
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * أساس تبويبات المحاسبة: سحب للتحديث فوق قائمة عمودية (body)، ومساعدات الرسم المشتركة
 * (أقسام، صفوف توزيع، شبكة مؤشرات، صف دفعة). كل تبويب يملأ body في load().
 */
abstract class AccBase : Fragment() {

    protected lateinit var ui: FleetUi
    protected lateinit var swipe: SwipeRefreshLayout
    protected lateinit var body: LinearLayout

    abstract fun load()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        ui = FleetUi(c)
        body = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = Tr.dir
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(24))
        }
        swipe = SwipeRefreshLayout(c).apply {
            setBackgroundColor(ui.bg)
            addView(ScrollView(c).apply { addView(body) })
            setOnRefreshListener { load() }
        }
        return swipe
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe.isRefreshing = true
        load()
    }

    internal fun main() = activity as? MainActivity
    protected fun hub() = parentFragment as? AccountingHubFragment

    /** نص رمادي في الوسط (فارغ / خطأ). */
    protected fun msg(t: String) = ui.tv(Tr.t(t), 13f, ui.t2).apply {
        gravity = Gravity.CENTER; setPadding(ui.dp(14), ui.dp(18), ui.dp(14), ui.dp(18))
    }

    protected fun divider() = View(requireContext()).apply { setBackgroundColor(ui.line) }

    protected fun pad(v: View): View = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.dp(14), ui.dp(4), ui.dp(14), ui.dp(14))
        addView(v, ui.lp(-1, -2))
    }

    /** بطاقة بعنوان، مع رابط اختياري في طرف العنوان. */
    protected fun section(title: String, action: String? = null, onAction: (() -> Unit)? = null): LinearLayout {
        val c = requireContext()
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(Color.WHITE, 16, ui.line)
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(8))
                addView(ui.tv(title, 14.5f, ui.ink, true), ui.lp(0, -2, 1f))
                if (action != null) addView(ui.tv(action, 12.5f, ui.pri, true).apply {
                    setOnClickListener { onAction?.invoke() }
                })
            })
        }
    }

    /** شريط نسبة (0..100) بلون fg وارتفاع h dp. */
    protected fun bar(pct: Double, fg: String, h: Int): View {
        val c = requireContext()
        val p = pct.coerceIn(0.0, 100.0).toFloat()
        return LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            background = ui.rounded(Color.parseColor("#EEF0F4"), h)
            layoutParams = ui.lp(-1, ui.dp(h)).apply { topMargin = ui.dp(5) }
            addView(View(c).apply { background = ui.rounded(Color.parseColor(fg), h) }, ui.lp(0, -1, p))
            addView(View(c), ui.lp(0, -1, 100f - p))
        }
    }

    /** صف توزيع: تسمية وقيمة ثم شريط النسبة. */
    protected fun distRow(label: String, value: String, pct: Double, fg: String): LinearLayout {
        val c = requireContext()
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(6), 0, 0)
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(ui.tv(label, 12.5f, ui.ink).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, ui.lp(0, -2, 1f))
                addView(ui.tv(value, 12.5f, ui.ink, true))
            })
            addView(bar(pct, fg, 6))
        }
    }

    /** شبكة مؤشرات 2×N: عنوان، قيمة ملوّنة، وسطر فرعي اختياري. */
    protected fun kpiGrid(items: List<Triple<String, String, Int>>, subs: List<String?> = emptyList()): View {
        val c = requireContext()
        val grid = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        }
        items.withIndex().chunked(2).forEachIndexed { r, row ->
            grid.addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                row.forEachIndexed { i, (idx, item) ->
                    val (label, value, color) = item
                    addView(LinearLayout(c).apply {
                        orientation = LinearLayout.VERTICAL
                        background = ui.rounded(Color.WHITE, 14, ui.line)
                        setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
                        addView(ui.tv(label, 11.5f, ui.t2, true))
                        addView(ui.tv(value, 17f, color, true))
                        subs.getOrNull(idx)?.takeIf { s -> s.isNotBlank() }?.let { s -> addView(ui.tv(s, 10.5f, ui.t2)) }
                    }, ui.lp(0, -1, 1f).apply { if (i == 0) marginEnd = ui.dp(8) })
                }
                if (row.size < 2) addView(View(c), ui.lp(0, 1, 1f))
            }, ui.lp(-1, -2).apply { if (r > 0) topMargin = ui.dp(8) })
        }
        return grid
    }

    /** نسبة التغيّر كلاحقة: " ▲12%" أو " ▼5%"، وفارغة عند غياب المقارنة. */
    protected fun pct(v: Double?): String =
        if (v == null) "" else " " + (if (v >= 0) "▲" else "▼") + String.format(Locale.US, "%.0f%%", kotlin.math.abs(v))

    /**
     * صف دفعة: الطريقة والمريض والإيصال والمبلغ. مع actions يفتح النقر سند القبض وحساب المريض
     * والتعديل/الحذف حسب الصلاحية ثم onChanged؛ بدونها يفتح سند القبض مباشرة.
     */
    protected fun payRow(p: AccPayment, actions: Boolean, canEdit: Boolean = false, canDelete: Boolean = false,
                         onChanged: () -> Unit = {}): View {
        val c = requireContext()
        val row = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
        }
        val info = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        info.addView(ui.tv(p.patientName.ifBlank { Tr.t("مريض") }, 14f, ui.ink, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        val when_ = if (actions) p.time else listOf(p.date, p.time).filter { it.isNotBlank() }.joinToString(" ")
        info.addView(ui.tv(listOfNotNull(
            p.receiptNumber.takeIf { it.isNotBlank() }?.let { "#$it" }, when_.takeIf { it.isNotBlank() },
            p.byName.takeIf { it.isNotBlank() }?.let { "✍️ $it" }).joinToString("  •  "), 11.5f, ui.t2))
        if (p.notes.isNotBlank()) info.addView(ui.tv(p.notes, 11.5f, ui.t2).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        row.addView(info, ui.lp(0, -2, 1f))
        row.addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
            addView(ui.tv(ui.money(p.amount), 15f, Color.parseColor(p.fg), true))
            addView(ui.tag(p.methodAr.ifBlank { p.method }, p.fg, p.bg).apply { layoutParams = ui.lp(-2, -2) })
        })
        val receipt = { main()?.openWebPage("/payment/${p.id}/receipt", Tr.t("🧾 سند قبض")); Unit }
        row.setOnClickListener {
            if (!actions) { receipt(); return@setOnClickListener }
            val opts = mutableListOf<Pair<String, () -> Unit>>(
                Tr.t("🖨 سند قبض") to receipt,
                Tr.t("📒 حساب المريض") to { main()?.openAccounting(p.patientId); Unit })
            if (canEdit) opts += Tr.t("✏️ تعديل") to { editPayment(p, onChanged) }
            if (canDelete) opts += Tr.t("🗑 حذف") to { deletePayment(p, onChanged) }
            AlertDialog.Builder(c)
                .setTitle("${p.patientName} — ${ui.money(p.amount)}")
                .setItems(opts.map { it.first }.toTypedArray()) { _, w -> opts[w].second() }
                .show()
        }
        return row
    }

    private fun editPayment(p: AccPayment, onChanged: () -> Unit) {
        val c = requireContext()
        val methods = listOf("cash" to "كاش", "bank" to "تحويل بنكي", "check" to "شيك",
            "insurance" to "تأمين", "promissory" to "كمبيالة", "waive" to "إعفاء")
        val form = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0) }
        val etAmount = FormHelper.field(c, Tr.t("المبلغ ₪"),
            if (p.amount % 1.0 == 0.0) p.amount.toInt().toString() else p.amount.toString(),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val cur = methods.firstOrNull { it.first == p.method }?.second ?: methods[0].second
        val spMethod = FormHelper.spinner(c, methods.map { it.second }, cur)
        val etNotes: EditText = FormHelper.field(c, Tr.t("ملاحظة"), p.notes)
        form.addView(etAmount); form.addView(spMethod); form.addView(etNotes)
        AlertDialog.Builder(c)
            .setTitle(Tr.t("✏️ تعديل الدفعة"))
            .setView(form)
            .setPositiveButton(Tr.t("حفظ")) { _, _ ->
                val amount = etAmount.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                if (amount <= 0.0) { toast(Tr.t("أدخل مبلغًا صحيحًا")); return@setPositiveButton }
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().updatePayment(p.id, ApiClient.json(
                            "amount" to amount, "method" to methods[spMethod.selectedItemPosition].first,
                            "notes" to etNotes.text.toString()))
                        if (r.isSuccessful) { toast(Tr.t("✅ تم الحفظ")); onChanged() }
                        else toast(Tr.t("تعذّر الحفظ (${r.code()})"))
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { toast(Tr.t("خطأ في الاتصال")) }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null)
            .show()
    }

    private fun deletePayment(p: AccPayment, onChanged: () -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("حذف الدفعة؟"))
            .setMessage(Tr.t("${ui.money(p.amount)} — لا يمكن التراجع"))
            .setPositiveButton(Tr.t("حذف")) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().deletePayment(p.id)
                        toast(Tr.t(if (r.isSuccessful) "تم حذف الدفعة" else "تعذّر الحذف (${r.code()})"))
                        if (r.isSuccessful) onChanged()
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { toast(Tr.t("خطأ في الاتصال")) }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null)
            .show()
    }

    protected fun toast(t: String) { if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_SHORT).show() }
}
