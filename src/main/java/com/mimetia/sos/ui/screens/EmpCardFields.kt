/*
 * Builds the employee-card form as a vertical layout of labelled text fields plus two
 * tap-to-select tile grids, one for the job and one for the blood group. The constructor fills
 * everything from an optional card, and `missing` marks which fields to highlight. The job and
 * blood choices live in `job` and `blood`, and each click repaints its grid from that state.
 * Callers attach `view`, then call `validate()` before `collect()`, which turns the current inputs
 * into a `JsonObject`. `fill()` can reload the text fields later.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.mimetia.sos.utils.Tr

/** الحقول الشخصية لبطاقة الموظف */
class EmpCardFields(
    private val ctx: Context,
    private val ui: FleetUi,
    card: JsonObject?,
    jobs: List<Triple<String, String, String>> = DEFAULT_JOBS,
    /** تسميات الحقول الناقصة — يُبرز الحقل المطابق بالأحمر */
    private val missing: List<String> = emptyList(),
) {
    /**
     * Root container; every label, input and grid row is appended to it in the order the init
     * block calls them.
     */
    val view: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Matches a label either as given in `missing` or after translating each entry, so `missing`
     * may hold either raw or translated labels.
     */
    private fun miss(label: String) = label in missing || missing.any { Tr.t(it) == label }

    private val etNameAr: EditText
    private val etNameEn: EditText
    private val etId: EditText
    private val etPhone: EditText
    private val etAddr: EditText
    private val etNameHe: EditText
    /**
     * Holds the selected job key; starts as the card's `job` value, or "" when the card is null or
     * lacks it, and changes only through a tile click.
     */
    var job = s(card, "job")
        private set
    var blood = s(card, "blood_type")
        private set

    init {
        view.layoutDirection = Tr.dir
        // Each `input` or `label` call appends to `view` right away, so the order of statements
        // here is the on-screen order.
        etNameAr = input(Tr.t("الاسم بالعربي"), s(card, "name_ar"),
            Tr.t("الاسم بالعربي"), hint = Tr.t("(ثلاثي أو رباعي)"), ph = Tr.t("مثال: محمد أحمد علي"))
        etNameEn = input(Tr.t("الاسم بالإنجليزي"), s(card, "name_en"),
            Tr.t("الاسم بالإنجليزي"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, true, ph = "Mohammad Ahmad Ali")
        etId = input(Tr.t("رقم الهوية"), s(card, "id_number"),
            Tr.t("رقم الهوية"), InputType.TYPE_CLASS_NUMBER, true, ph = Tr.t("9 أرقام"))
        etPhone = input(Tr.t("رقم الهاتف"), s(card, "phone"),
            Tr.t("رقم الهاتف"), InputType.TYPE_CLASS_PHONE, true, ph = "059xxxxxxx")
        view.addView(label(Tr.t("الوظيفة"), true, Tr.t("(عربي / English)")))
        val jv = LinkedHashMap<String, LinearLayout>()
        // Repaints every tile from the current `job`, so exactly one tile (or none) looks
        // selected; the missing-field border applies only to unselected tiles.
        val paintJobs: () -> Unit = {
            jv.forEach { (k, v) ->
                val on = k == job
                v.background = ui.rounded(if (on) Color.parseColor("#EEF3FF") else Color.WHITE, 12, if (on) ui.pri else Color.parseColor(if (miss(Tr.t("الوظيفة"))) "#FECACA" else "#E2E8F0"))
                (v.getChildAt(0) as TextView).setTextColor(if (on) ui.pri else Color.parseColor("#0F1D45"))
            }
        }
        // With two columns, the six default jobs form three rows.
        grid(jobs, 2) { (k, l, sub) ->
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(ui.dp(6), ui.dp(9), ui.dp(6), ui.dp(9))
                addView(ui.tv(l, 14f, Color.parseColor("#0F1D45"), true).apply { gravity = Gravity.CENTER })
                addView(ui.tv(sub, 11f, Color.parseColor("#64748B")).apply { gravity = Gravity.CENTER })
                // The tile is registered under its key, and a click stores that key (not the
                // label) in `job` before repainting all tiles.
                jv[k] = this; setOnClickListener { job = k; paintJobs() }
            }
        }
        // Initial paint, so a job preloaded from the card shows as selected.
        paintJobs()
        // وظيفة قديمة بالعربي فقط (job_ar) غير موحّدة — يُطلب الاختيار من القائمة
        if (job.isEmpty() && s(card, "job_ar").isNotEmpty()) {
            view.addView(ui.tv(Tr.t("الوظيفة الحالية «${s(card, "job_ar")}» غير موحّدة — اختر من القائمة"), 11.5f, ui.warn).apply { setPadding(0, ui.dp(4), 0, 0) })
        }
        view.addView(label(Tr.t("فصيلة الدم"), true))
        // Takes the map as a parameter because `bv` is declared after this lambda.
        val paintBlood: (Map<String, TextView>) -> Unit = { bv ->
            bv.forEach { (b, t) ->
                val on = b == blood
                t.background = ui.rounded(if (on) Color.parseColor("#FEF2F2") else Color.WHITE, 12, if (on) ui.bad else Color.parseColor(if (miss(Tr.t("فصيلة الدم"))) "#FECACA" else "#E2E8F0"))
                t.setTextColor(if (on) ui.bad else Color.parseColor("#0F1D45"))
            }
        }
        // الفصائل رموز إنجليزية — اتجاه نصّها LTR ثابت
        val bv = LinkedHashMap<String, TextView>()
        // Eight groups in four columns make two full rows.
        grid(BLOODS, 4) { b ->
            ui.tv(b, 14f, Color.parseColor("#0F1D45"), true).apply {
                gravity = Gravity.CENTER; setPadding(0, ui.dp(10), 0, ui.dp(10))
                textDirection = android.view.View.TEXT_DIRECTION_LTR
                bv[b] = this; setOnClickListener { blood = b; paintBlood(bv) }
            }
        }
        // Initial paint, so a blood group preloaded from the card shows as selected.
        paintBlood(bv)
        etAddr = input(Tr.t("العنوان (مكان السكن)"), s(card, "address"),
            Tr.t("العنوان"), ph = Tr.t("المدينة — الحي / الشارع"))
        // Optional field: `req = false` drops the asterisk, and the "-" miss label highlights it
        // only if `missing` contains that exact string.
        etNameHe = input(Tr.t("الاسم بالعبري"), s(card, "name_he"), "-", req = false, hint = Tr.t("(اختياري)"))
    }

    /**
     * Each span covers just the text appended after the saved length `s`: the asterisk for
     * required fields, then the hint at 0.85 size.
     */
    private fun label(t: String, req: Boolean, hint: String = "") = TextView(ctx).apply {
        text = SpannableStringBuilder(t).apply {
            if (req) { val s = length; append(" *"); setSpan(ForegroundColorSpan(ui.bad), s, length, 0) }
            if (hint.isNotEmpty()) {
                val s = length; append("  $hint")
                setSpan(ForegroundColorSpan(Color.parseColor("#94A3B8")), s, length, 0)
                setSpan(RelativeSizeSpan(0.85f), s, length, 0)
            }
        }
        textSize = 12.5f; setTextColor(Color.parseColor("#334155")); typeface = ui.font(true)
        setPadding(0, ui.dp(12), 0, ui.dp(5))
    }

    /**
     * Appends the label and then the field to `view`, and returns the field so the form can read
     * it later; `missLabel` alone decides the highlight.
     */
    private fun input(t: String, v: String, missLabel: String, type: Int = InputType.TYPE_CLASS_TEXT, ltr: Boolean = false,
                      req: Boolean = true, hint: String = "", ph: String = ""): EditText {
        view.addView(label(t, req, hint))
        val bad = miss(missLabel)
        return EditText(ctx).apply {
            setText(v); inputType = type; textSize = 14.5f; typeface = ui.font(false); setSingleLine()
            this.hint = ph; setHintTextColor(Color.parseColor("#A0AEC0"))
            background = ui.rounded(if (bad) Color.parseColor("#FFF7F7") else Color.WHITE, 12, Color.parseColor(if (bad) "#F87171" else "#E2E8F0"))
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            // Left-to-right fields (names, ID, phone) are aligned to the end side.
            if (ltr) { textDirection = android.view.View.TEXT_DIRECTION_LTR; gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            view.addView(this, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)))
        }
    }

    /**
     * Splits items into rows of `cols`; each cell gets width 0 and weight 1, so all cells share
     * the row width equally.
     */
    private fun <T> grid(items: List<T>, cols: Int, cell: (T) -> View) {
        items.chunked(cols).forEachIndexed { r, row ->
            view.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                row.forEachIndexed { i, item ->
                    addView(cell(item), ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        // Spacing goes between cells only, not after the last column.
                        if (i < cols - 1) marginEnd = ui.dp(7)
                    })
                }
                // Pads a short last row with empty weighted views so its cells keep the same width
                // as full rows; for example, 6 items in 4 columns give rows of 4 and 2 plus 2
                // fillers.
                repeat(cols - row.size) { addView(View(ctx), ui.lp(0, 1, 1f)) }
            }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Vertical gap between rows, not above the first.
                if (r > 0) topMargin = ui.dp(7)
            })
        }
    }

    /** null = صحيح، وإلا رسالة الخطأ */
    fun validate(): String? {
        // Checks run in order, and the first failure returns its message.
        val fa = etNameAr.text.toString().trim(); val fe = etNameEn.text.toString().trim()
        // The Arabic name needs at least two whitespace-separated words and at least one
        // Arabic-block character, so a single word such as "محمد" fails.
        if (!(fa.split(Regex("\\s+")).size >= 2 && AR.containsMatchIn(fa))) return Tr.t("اكتب الاسم بالعربي ثلاثيًا أو رباعيًا بحروف عربية")
        // The English name needs two or more words and no Arabic-block character at all.
        if (!(fe.split(Regex("\\s+")).size >= 2 && !AR.containsMatchIn(fe))) return Tr.t("اكتب الاسم بالإنجليزي كاملًا بحروف إنجليزية")
        // Counts digits after normalization, so "123 456 789" passes with 9.
        if (digits(etId.text.toString()).length != 9) return Tr.t("رقم الهوية يجب أن يكون 9 أرقام")
        val phone = digits(etPhone.text.toString())
        // Accepts 9 to 12 digits; "059-123-4567" reduces to 10 digits and passes.
        if (phone.length < 9 || phone.length > 12) return Tr.t("رقم الهاتف غير صحيح")
        if (job.isEmpty()) return Tr.t("اختر الوظيفة")
        if (blood.isEmpty()) return Tr.t("اختر فصيلة الدم")
        if (etAddr.text.toString().isBlank()) return Tr.t("اكتب العنوان")
        return null
    }

    fun collect() = JsonObject().apply {
        addProperty("name_ar", etNameAr.text.toString().trim()); addProperty("name_en", etNameEn.text.toString().trim())
        // The ID is stored as normalized digits only, while the phone keeps its trimmed text as
        // typed.
        addProperty("id_number", digits(etId.text.toString())); addProperty("phone", etPhone.text.toString().trim())
        // Keys and values are stored as selected: the job key, such as "driver", and the blood
        // group, such as "O+".
        addProperty("job", job); addProperty("blood_type", blood)
        addProperty("address", etAddr.text.toString().trim()); addProperty("name_he", etNameHe.text.toString().trim())
    }

    /** يملأ الحقول من بطاقة موجودة */
    fun fill(o: JsonObject) {
        // Only the text fields are reloaded; `job` and `blood` keep their current values and the
        // grids are not repainted.
        etNameAr.setText(s(o, "name_ar")); etNameEn.setText(s(o, "name_en"))
        etId.setText(s(o, "id_number")); etPhone.setText(s(o, "phone"))
        etAddr.setText(s(o, "address")); etNameHe.setText(s(o, "name_he"))
    }

    companion object {
        val DEFAULT_JOBS = listOf(
            Triple("paramedic", Tr.t("مسعف"), "Paramedic"),
            Triple("officer", Tr.t("ضابط إسعاف"), "Ambulance Officer"),
            Triple("driver", Tr.t("سائق إسعاف"), "Ambulance Driver"),
            Triple("emt", Tr.t("فني إسعاف EMT"), "EMT"),
            Triple("ems", Tr.t("طوارئ طبية EMS"), "EMS"),
            Triple("admin", Tr.t("إداري"), "Administrative"),
        )
        val BLOODS = listOf("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")
        /**
         * Any character in the U+0600–U+06FF block counts as Arabic.
         */
        private val AR = Regex("[\\u0600-\\u06FF]")

        /** Gson: asString يرمي استثناء لو العنصر JsonNull — يرجع "" للعنصر الغائب أو null أو عند أي خطأ */
        fun s(o: JsonObject?, k: String): String =
            try { o?.get(k)?.takeIf { !it.isJsonNull }?.asString ?: "" } catch (e: Exception) { "" }

        /** يحوّل الأرقام العربية (٠١٢٣…) إلى إنجليزية ثم يُبقي الأرقام فقط */
        fun digits(v: String) = v.map { if (it.code in 0x0660..0x0669) '0' + (it.code - 0x0660) else it }
            .filter(Char::isDigit).joinToString("")
    }
}
