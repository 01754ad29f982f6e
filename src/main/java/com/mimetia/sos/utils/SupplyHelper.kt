/*
 * Supplies the list of supply items and wires it into item-name and price fields. load tries
 * sources in this order: an in-memory copy younger than 60 seconds, then the server when online,
 * then the last copy in memory or preferences, then the built-in list. A successful server reply
 * updates both the memory cache and a preferences entry keyed by the current base URL. bind feeds
 * the list into autocomplete suggestions, and pick shows it in a grouped dialog. Both route a
 * chosen item through fillFromItem, which sets the name and fills the price only when the price
 * field is blank.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope

import com.google.gson.Gson
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.ui.screens.MainActivity

import kotlinx.coroutines.launch

/**
 * أصناف المخزون/الأدوية: تحميل (مع تخزين مؤقت + بديل محلي عند عدم الاتصال)،
 * حقل نص ذكي بالإكمال التلقائي، وقائمة منبثقة، وزر ملء السعر تلقائياً.
 */
object SupplyHelper {

    /**
     * Shared by bind and pick through load. It is only assigned a non-empty server list, and the
     * admin price button clears it.
     */
    private var cache: List<SupplyItem>? = null
    /**
     * Time in milliseconds when cache was last set. load compares it against a 60-second window.
     */
    private var cacheAt = 0L

    // قائمة أصناف مدمجة شاملة (تُعرض عند عدم الاتصال أو فشل التحميل إن لم توجد نسخة محفوظة)
    private val BUILTIN: List<SupplyItem> = listOf(
        Tr.t("محاليل وريدية") to listOf(
            "نورمل سلاين 0.9% (Normal Saline 0.9%) 500ml",
            "نورمل سلاين 0.9% (Normal Saline 0.9%) 1000ml",
            "نورمل سلاين 0.9% (Normal Saline 0.9%) 100ml",
            "جلوكوز 5% (Dextrose 5%) 500ml",
            "جلوكوز 10% (Dextrose 10%) 500ml",
            "جلوكوز سلاين (Dextrose 5% + NaCl 0.9%) 500ml",
            "سلاين نصف تركيز 0.45% (Half Saline 0.45%) 500ml",
            "رينجر لاكتات (Ringer Lactate) 500ml",
            "رينجر لاكتات (Ringer Lactate) 1000ml",
            "جلوكوز 50% (Dextrose 50%) 50ml"
        ),
        Tr.t("لوازم وريدية") to listOf(
            "كانيولا وريدية (IV Cannula)", "جهاز تسريب محلول (IV Giving Set)",
            "ثلاثي الاتجاه (3-Way Stopcock)", "سرنجة (Syringe)",
            "لاصق تثبيت كانيولا (IV Dressing)"
        ),
        Tr.t("إنعاش وقلب") to listOf(
            "لاصقات AED للكبار (AED Pads Adult)", "لاصقات AED للأطفال (AED Pads Pediatric)",
            "لاصقات تخطيط قلب (ECG Electrodes)", "أمبو للكبار (BVM Adult)",
            "أمبو للأطفال (BVM Pediatric)"
        ),
        Tr.t("مجرى الهواء والأكسجين") to listOf(
            "أكسجين (Oxygen)", "قناع أكسجين (Oxygen Mask)",
            "قناع عدم إعادة التنفس (Non-Rebreather Mask)", "قنية أنفية (Nasal Cannula)",
            "قناع بخار (Nebulizer Mask)", "أنبوب هوائي فموي (OPA)",
            "أنبوب هوائي أنفي (NPA)", "أنبوب رغامي (Endotracheal Tube)",
            "قناع حنجري (i-gel / LMA)", "قسطرة شفط (Suction Catheter)"
        ),
        Tr.t("تثبيت وإصابات") to listOf(
            "طوق رقبة (Cervical Collar)", "لوح عمود فقري (Spine Board)",
            "جبيرة (Splint)", "جهاز تثبيت KED", "عاصبة (Tourniquet)",
            "شاش وضماد (Gauze & Dressing)", "رباط ضاغط (Elastic Bandage)",
            "بطانية حرارية (Thermal Blanket)"
        ),
        Tr.t("أخرى") to listOf(
            "قسطرة بولية (Foley Catheter)", "كيس بول (Urine Bag)",
            "أنبوب أنفي معدي (NG Tube)", "شريط فحص سكر (Glucose Strip)",
            "مضخة محاليل (Infusion Pump)", "جهاز مراقبة (Monitor)",
            "جهاز تنفس صناعي (Ventilator)", "جهاز أكسجين (Oxygen Concentrator)"
        )
    ).flatMap { (group, names) -> names.map { SupplyItem(it, group, null) } }

    /**
     * Returns null when there is no context, no stored entry, a parse error, or an empty array, so
     * callers can fall through with ?:. The key includes the base URL, so each server keeps its
     * own copy.
     */
    private fun saved(ctx: Context?): List<SupplyItem>? {
        if (ctx == null) return null
        return try {
            val p = ctx.getSharedPreferences("offline_cache", Context.MODE_PRIVATE)
            val json = p.getString(SessionManager(ctx).baseUrl + "#supplies", null) ?: return null
            Gson().fromJson(json, Array<SupplyItem>::class.java)?.toList()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    /** يُرجع السيرفر إن توفر، وإلا آخر نسخة محفوظة، وإلا القائمة المدمجة (لا تكون فارغة أبداً). */
    suspend fun load(ctx: Context? = null): List<SupplyItem> {
        val mem = cache
        // For example, with a list loaded at t=0, any call before t=60,000 ms returns it without
        // touching the network.
        if (mem != null && System.currentTimeMillis() - cacheAt < 60_000) return mem
        // A stale memory copy takes priority over the one in preferences.
        val fallback = cache ?: saved(ctx)   // آخر نسخة معروفة (ذاكرة أو مخزنة)
        // When offline, the network step is skipped entirely.
        if (!NetworkMonitor.isOnline.value) return fallback ?: BUILTIN
        return try {
            val resp = ApiClient.get().getSupplies()
            val list = resp.body()?.items
            // An empty or unsuccessful reply counts as a failure. Every branch therefore returns a
            // non-empty list, because cache and saved never hold an empty one.
            if (resp.isSuccessful && !list.isNullOrEmpty()) {
                cache = list; cacheAt = System.currentTimeMillis()
                // Writes under the same key that saved reads, so the next offline start can
                // recover this list.
                ctx?.getSharedPreferences("offline_cache", Context.MODE_PRIVATE)?.edit()
                    ?.putString(SessionManager(ctx).baseUrl + "#supplies", Gson().toJson(list))?.apply()
                list
            } else fallback ?: BUILTIN
        } catch (_: Exception) { fallback ?: BUILTIN }
    }

    /**
     * Drops a zero fraction, so 25.0 becomes "25" while 12.5 stays "12.5".
     */
    private fun fmt(p: Double) = if (p % 1.0 == 0.0) p.toInt().toString() else p.toString()

    /** حقل نص لاسم الصنف؛ يُربط بالاقتراحات وملء السعر عبر bind. */
    fun nameField(ctx: Context, hint: String, value: String = ""): AutoCompleteTextView {
        val e = AutoCompleteTextView(ctx)
        e.hint = hint; e.setText(value); e.textSize = 14f
        // Suggestions appear after the first typed character.
        e.threshold = 1
        e.inputType = InputType.TYPE_CLASS_TEXT
        e.setTextColor(Color.parseColor("#111827"))
        e.setHintTextColor(Color.parseColor("#9CA3AF"))
        // خط عربي/لاتيني موحّد
        try { e.typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_regular), Typeface.NORMAL) } catch (_: Exception) {}
        return e
    }

    /**
     * Moves the cursor to the end of the new name. The price is written only if it is positive and
     * the price field is blank, so a price the user already typed is kept, and a null or 0 price
     * leaves the field alone.
     */
    private fun fillFromItem(item: SupplyItem, etName: EditText, etPrice: EditText) {
        etName.setText(item.name)
        etName.setSelection(etName.text.length)
        val p = item.price
        if (p != null && p > 0 && (etPrice.text == null || etPrice.text.isBlank()))
            etPrice.setText(fmt(p))
    }

    /** يربط AutoCompleteTextView بقائمة الأصناف (إكمال تلقائي + ملء السعر). */
    fun bind(scope: LifecycleCoroutineScope, etName: AutoCompleteTextView, etPrice: EditText) {
        // The adapter is attached only after load finishes, so no suggestions appear until then.
        scope.launch {
            val ctx = etName.context
            val list = load(ctx)
            etName.setAdapter(ArrayAdapter(ctx, android.R.layout.simple_dropdown_item_1line, list.map { it.name }))
            etName.setOnItemClickListener { parent, _, pos, _ ->
                val chosen = parent.getItemAtPosition(pos) as String
                // Matches on name, so when two items share a name, the first one in the list
                // supplies the price.
                list.firstOrNull { it.name == chosen }?.let { fillFromItem(it, etName, etPrice) }
            }
        }
    }

    /** قائمة منبثقة مُجمَّعة الأقسام (عناوين الفئات لا تفعل شيئاً عند اختيارها). */
    fun pick(ctx: Context, scope: LifecycleCoroutineScope, etName: EditText, etPrice: EditText, manage: Boolean = false) {
        scope.launch {
            val list = load(ctx)
            // labels and items stay index-aligned: each header row gets a null in items, so the
            // dialog index i maps straight to an item or to nothing.
            val labels = mutableListOf<String>(); val items = mutableListOf<SupplyItem?>()
            var lastGroup = ""
            list.forEach { s ->
                if (s.group != lastGroup) { labels.add("── ${s.group} ──"); items.add(null); lastGroup = s.group }
                // For example, an item priced 15.0 is shown as "name  ·  15 ₪". A null or
                // non-positive price adds nothing.
                labels.add(s.name + (s.price?.takeIf { it > 0 }?.let { "  ·  ${fmt(it)} ₪" } ?: ""))
                items.add(s)
            }
            val b = AlertDialog.Builder(ctx)
                .setTitle(Tr.t("📋 اختر جهاز / لازمة"))
                .setItems(labels.toTypedArray()) { _, i ->
                    items[i]?.let { fillFromItem(it, etName, etPrice) }
                }
                .setNegativeButton(Tr.t("إلغاء"), null)
            // زر تعديل الأسعار (للأدمن فقط) يفتح إدارة الأسعار في الموقع
            if (manage && SessionManager(ctx).user?.isAdmin == true) {
                // Shown only when manage is requested and the stored user is an admin. Clearing
                // cache makes the next load skip the 60-second window and fetch again.
                b.setNeutralButton(Tr.t("⚙️ تعديل الأسعار")) { _, _ ->
                    cache = null // ليُعاد التحميل بعد التعديل
                    (ctx as? MainActivity)?.openWebPage("/supplies", Tr.t("💉 أسعار اللوازم"))
                }
            }
            b.show()
        }
    }

    /** زر جاهز يفتح قائمة pick. */
    fun pickButton(ctx: Context, scope: LifecycleCoroutineScope, etName: EditText, etPrice: EditText, label: String = "📋", manage: Boolean = false): TextView =
        TextView(ctx).apply {
            text = label
            // A label of at most two characters, such as the default 📋, gets the larger text size.
            textSize = if (label.length <= 2) 20f else 14f
            setPadding(14, 8, 14, 8)
            setTextColor(Color.parseColor("#1D4ED8"))
            typeface = Typeface.DEFAULT_BOLD
            setOnClickListener { pick(ctx, scope, etName, etPrice, manage) }
        }
}
