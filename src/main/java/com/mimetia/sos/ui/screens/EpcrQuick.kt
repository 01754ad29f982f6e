package com.mimetia.sos.ui.screens

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.gson.JsonObject
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr

/**
 * بطاقة ePCR السريعة في نموذج المريض: الأولوية (الفرز)، الشكوى الرئيسية، والمآل.
 * تُرسل مع الحالة كـ triage و chief_complaint و disposition؛ المآل «رفض» يطلب توقيع الرفض بعد الحفظ.
 */
class EpcrQuick(private val ctx: Context, private val p: Patient?) {

    private lateinit var spTriage: Spinner
    private lateinit var etComplaint: EditText
    private lateinit var spDispo: Spinner

    fun build(): View = FormHelper.card(ctx, Tr.t("🩺 السجل الطبي السريع (ePCR)")) {
        addView(FormHelper.section(ctx, Tr.t("الأولوية (الفرز)")))
        spTriage = FormHelper.spinner(ctx, listOf(NONE) + TRIAGE.map { it.second },
            TRIAGE.firstOrNull { it.first == p?.triage }?.second ?: NONE)
        addView(spTriage)
        etComplaint = FormHelper.field(ctx, Tr.t("الشكوى الرئيسية"), p?.chiefComplaint ?: "")
        addView(etComplaint)
        addView(FormHelper.section(ctx, Tr.t("المآل")))
        spDispo = FormHelper.spinner(ctx, listOf(NONE) + DISPO.map { it.second },
            DISPO.firstOrNull { it.first == p?.disposition }?.second ?: NONE)
        addView(spDispo)
    }

    private fun code(sp: Spinner, opts: List<Pair<String, String>>): String? =
        opts.getOrNull(sp.selectedItemPosition - 1)?.first

    /** يضيف الحقول إلى جسم الحفظ (الفارغ يُرسل null). */
    fun putInto(o: JsonObject) {
        if (!::spTriage.isInitialized) return
        o.addProperty("triage", code(spTriage, TRIAGE))
        o.addProperty("chief_complaint", etComplaint.text.toString().trim().ifEmpty { null })
        o.addProperty("disposition", code(spDispo, DISPO))
    }

    fun isRefused(): Boolean = ::spDispo.isInitialized && code(spDispo, DISPO) == "refused"

    companion object {
        private val NONE = Tr.t("— غير محدد —")
        val TRIAGE = listOf(
            "red" to Tr.t("🔴 حرج — فوري"),
            "yellow" to Tr.t("🟡 عاجل"),
            "green" to Tr.t("🟢 بسيط"),
            "black" to Tr.t("⚫ متوفى"),
        )
        /** رموز المآل وتسمياتها. */
        val DISPO = listOf(
            "transported" to Tr.t("🏥 نُقل إلى المستشفى"),
            "treated" to Tr.t("🩹 عولج في المكان"),
            "refused" to Tr.t("✋ رفض النقل/العلاج"),
            "dead" to Tr.t("⚫ وفاة"),
            "cancelled" to Tr.t("↩️ أُلغي البلاغ"),
        )
    }
}
