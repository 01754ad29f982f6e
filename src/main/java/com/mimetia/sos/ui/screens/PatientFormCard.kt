/*
 * Builds the pricing and insurance part of the patient form into a given card and stores each
 * created view on the fragment, where the fragment and the listeners read them. Initial selections
 * come from the optional patient. The village checkbox reruns the price lookup, and the insurance
 * radios drive the company row and the payment spinner. The ordering matters: etPrice and
 * spPayment are assigned before any listener that reads them is attached.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

// Price + village toggle, payment type, insurance type radios and the private
// insurance company picker of the patient form.
// The company picker is shown only while the Private radio is selected.
class PatientFormCard(
    private val ctx: Context,
    private val fragment: NewPatientFragment,
    private val helper: FormHelper,
    private val patient: Patient?,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            // A stored price of 99.7 starts the field at 99.7, and with no patient it starts at 0.
            // It is set on the fragment here because lookupPriceInto writes into fragment.etPrice.
            fragment.etPrice = helper.field(ctx, Tr.t("السعر ₪"), patient?.price?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() } ?: "0",
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            addView(fragment.etPrice)
            // Re-look up the price whenever the village surcharge is toggled
            val cb = CheckBox(ctx).apply {
                text = Tr.t("قرية +50₪")
                textSize = 13f
                setTextColor(Color.parseColor("#1D4ED8"))
                setPadding(16, 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL }
                // Both checking and unchecking trigger a lookup, because lookupPriceInto reads the
                // village flag from the box itself.
                setOnCheckedChangeListener { _, _ ->
                    val f = fragment.cityValue(fragment.spFromCity, fragment.etFromOther) ?: ""
                    val t = fragment.cityValue(fragment.spToCity, fragment.etToOther) ?: ""
                    if (f.isNotEmpty() && t.isNotEmpty()) {
                        // this@apply is the CheckBox, passed so that the lookup sees its current
                        // state. The coroutine is tied to the fragment's view lifecycle.
                        fragment.viewLifecycleOwner.lifecycleScope.launch { lookupPriceInto(this@apply, f, t, fragment, ctx) }
                    }
                }
            }
            fragment.cbVillage = cb
            addView(fragment.cbVillage)
        })
        // ── PAYMENT ──
        val payItems = listOf(Tr.t("مدفوع"), Tr.t("دين"), Tr.t("تأمين"), Tr.t("مجاني"))
        // Maps the stored payment key to its translated label. A null or unknown key falls back to
        // the paid label.
        val payDefault = when (patient?.paymentType) {
            "debt" -> Tr.t("دين"); "insurance" -> Tr.t("تأمين"); "free" -> Tr.t("مجاني"); else -> Tr.t("مدفوع")
        }
        fragment.spPayment = helper.spinner(ctx, payItems, payDefault)
        card.addView(fragment.spPayment)
        // ── SEC: INSURANCE TYPE radios ──
        card.addView(helper.section(ctx, Tr.t("نوع التأمين Insurance Type")))
        fragment.rgInsType = RadioGroup(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, 4, 0, 8) }
        }
        val insOpts = listOf("gov" to Tr.t("حكومي"), "private" to Tr.t("خاص"), "agency" to Tr.t("وكالة"), "none" to Tr.t("غير مؤمن"))
        val currentIns = patient?.insuranceType ?: "none"
        insOpts.forEach { (key, label) ->
            fragment.rgInsType.addView(RadioButton(ctx).apply {
                // The generated id lets the RadioGroup track checks. The tag keeps the
                // untranslated key that the change listener reads back.
                id = View.generateViewId(); text = label; tag = key; textSize = 12f
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                // Only the button whose key matches the stored type starts checked. With no
                // patient that is "none", and an unknown stored key leaves every button unchecked.
                isChecked = (key == currentIns)
            })
        }
        card.addView(fragment.rgInsType)
        // ── SEC: PRIVATE COMPANY picker (visible only when rgInsType=private) ──
        val insRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            visibility = if (currentIns == "private") View.VISIBLE else View.GONE
        }
        // The placeholder is always first, so each company sits one position after its index in
        // insuranceCompanies.
        val compNames = listOf(Tr.t("اختر شركة")) + fragment.insuranceCompanies.map { it.name }
        val preCompanyValue = patient?.insuranceCompany ?: ""
        // A stored company that is absent from the current list, or no stored company, selects the
        // placeholder.
        val compDefault = compNames.firstOrNull { n -> n == preCompanyValue } ?: Tr.t("اختر شركة")
        fragment.spInsCompany = helper.spinner(ctx, compNames, compDefault)
        insRow.addView(helper.section(ctx, Tr.t("شركة التأمين الخاص")))
        insRow.addView(fragment.spInsCompany)
        card.addView(insRow)
        // OnCheckedChange — toggle company picker + auto-select "تأمين" payment type
        fragment.rgInsType.setOnCheckedChangeListener { group, id ->
            val sel = group.findViewById<RadioButton>(id)
            // If no button is found for the id, the selection is treated as none, which hides the
            // company row.
            val v = sel?.tag?.toString() ?: "none"
            insRow.visibility = if (v == "private") View.VISIBLE else View.GONE
            // Choosing the uninsured option leaves the payment selection as it was.
            if (v != "none") {
                // The index comes from a rebuilt copy of payItems, so both lists must keep the
                // same order. With the current order it resolves to 2.
                val it = listOf(Tr.t("مدفوع"), Tr.t("دين"), Tr.t("تأمين"), Tr.t("مجاني")).indexOf(Tr.t("تأمين"))
                if (it >= 0) fragment.spPayment.setSelection(it)
            }
        }
    }
}
