/*
 * Fills the patient card with a price row, a payment type spinner, insurance type radio buttons
 * and a private insurance company spinner. Each widget is stored in a NewPatientFragment field,
 * where fetchCityPrice and the fragment's other helpers read it. When a patient is given, the
 * controls start from that patient's values; otherwise defaults are used. Toggling the village
 * checkbox requests the route price again, and changing the insurance type shows or hides the
 * company spinner and moves the payment spinner to the insurance label.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import kotlinx.coroutines.launch

/** Builds card content: price, payment type, insurance */
internal class CardContentBuilder(
    private val ctx: Context,
    private val fragment: NewPatientFragment,
    private val helper: FormHelper,
    private val patient: Patient?
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        val priceRow = LinearLayout(ctx)
        priceRow.orientation = LinearLayout.HORIZONTAL
        priceRow.layoutParams = LinearLayout.LayoutParams(-1, -2)

        // A null patient or null price shows 0, and toInt truncates a fractional price, so 120.5
        // shows as 120.
        fragment.etPrice = helper.field(ctx, "السعر ₪", (patient?.price?.toInt() ?: 0).toString(), InputType.TYPE_CLASS_NUMBER)
        // Width 0 with weight 1 lets the price field take all the width the checkbox leaves free.
        fragment.etPrice.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        priceRow.addView(fragment.etPrice)

        fragment.cbVillage = CheckBox(ctx).apply {
            text = "قرية +50₪"
            textSize = 13f
            setTextColor(Color.parseColor("#1D4ED8"))
            setPadding(16, 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_VERTICAL }
            // Checking and unchecking both trigger a lookup, but only when both city names resolve
            // to non-empty text; otherwise the price stays as typed.
            setOnCheckedChangeListener { _, _ ->
                val fromCity = fragment.cityValue(fragment.spFromCity, fragment.etFromOther) ?: ""
                val toCity = fragment.cityValue(fragment.spToCity, fragment.etToOther) ?: ""
                if (fromCity.isNotEmpty() && toCity.isNotEmpty()) {
                    // The coroutine runs in the view lifecycle scope, so it is cancelled if the
                    // fragment's view is destroyed before the request returns.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        fetchCityPrice(this@apply, fromCity, toCity, fragment)
                    }
                }
            }
        }
        priceRow.addView(fragment.cbVillage)
        card.addView(priceRow)

        // Payment type
        val payments = listOf("مدفوع", "دين", "تأمين", "مجاني")
        // Maps the stored payment code to its label; a null patient, a null type or any other code
        // selects the first label.
        val paySel = when (patient?.paymentType) {
            "insurance" -> "تأمين"
            "debt" -> "دين"
            "free" -> "مجاني"
            else -> "مدفوع"
        }
        fragment.spPayment = helper.spinner(ctx, payments, paySel)
        card.addView(fragment.spPayment)

        // Insurance type
        card.addView(helper.section(ctx, "نوع التأمين Insurance Type"))
        fragment.rgInsType = RadioGroup(ctx).apply {
            orientation = RadioGroup.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 4, 0, 8) }
        }
        listOf("gov" to "حكومي", "private" to "خاص", "agency" to "وكالة", "none" to "غير مؤمن")
            .forEach { (v, lbl) ->
                fragment.rgInsType.addView(
                    RadioButton(ctx).apply {
                        id = View.generateViewId(); text = lbl; tag = v; textSize = 12f
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        // Checks the button whose tag equals the patient's insurance code,
                        // defaulting to none; an unknown code leaves all four buttons unchecked.
                        isChecked = (v == (patient?.insuranceType ?: "none"))
                    }
                )
            }
        card.addView(fragment.rgInsType)

        // Private insurance company
        val insCompLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            // Initial visibility is set here because the change listener is attached only after
            // the buttons are pre-checked, so it does not run for that starting state.
            visibility = if (patient?.insuranceType == "private") View.VISIBLE else View.GONE
        }
        val companyOptions = listOf("اختر شركة").plus(fragment.insuranceCompanies.map { c -> c.name })
        // Pre-selects the patient's company only when its name is among the loaded companies;
        // otherwise the placeholder stays selected.
        fragment.spInsCompany = helper.spinner(ctx, companyOptions, companyOptions.firstOrNull { it == (patient?.insuranceCompany ?: "") } ?: "اختر شركة")
        insCompLayout.addView(helper.section(ctx, "شركة التأمين الخاص"))
        insCompLayout.addView(fragment.spInsCompany)
        card.addView(insCompLayout)

        // Show/hide private company field when insurance type changes
        fragment.rgInsType.setOnCheckedChangeListener { group, id ->
            val insType = group.findViewById<RadioButton>(id)?.tag?.toString() ?: "none"
            insCompLayout.visibility = if (insType == "private") View.VISIBLE else View.GONE
            // If not "no insurance", auto-select "تأمين" in payment type
            if (insType != "none") {
                val payments = listOf("مدفوع", "دين", "تأمين", "مجاني")
                // The insurance label is at index 2 in this list, which matches the order of the
                // payment spinner built above.
                val idx = payments.indexOf("تأمين")
                // Choosing none leaves the payment selection as it was.
                if (idx >= 0) fragment.spPayment.setSelection(idx)
            }
        }
    }
}
