/*
 * Builds the equipment and supply section of a patient card as rows of a name field, a picker, a
 * price field and a remove mark, plus a button that appends a blank row. Rows start from the
 * patient's saved equipment. Each row's (name, price) field pair is added to fragment.eqRows and
 * taken out again when its row is removed, so that list matches the rows on screen. Lookup and
 * picking are handed to SupplyHelper on the fragment's lifecycleScope.
 */
package com.mimetia.sos.ui.screens

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.SupplyHelper

/**
 * Nothing is kept between calls, so each invoke adds a new container, its rows and its own add
 * button to the card it is given.
 */
internal class EquipmentCardBuilder(
    private val context: android.content.Context,
    private val patient: Patient?,
    private val helper: FormHelper,
    private val fragment: NewPatientFragment
) : Function1<android.widget.LinearLayout, Unit> {
        override fun invoke(card: android.widget.LinearLayout) {
            val container = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            // Rows go into this container and not into the card, so rows added later still appear
            // above the add button, which is added to the card after the container.
            card.addView(container)

            // Both values default to empty, so the add button creates a blank row and saved
            // equipment creates a filled one.
            fun addEqRow(name: String = "", price: String = "") {
                val row = android.widget.LinearLayout(context).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                // The weights split the row 2:1 between name and price, and the picker and remove
                // mark take only the width they need.
                val nameField = SupplyHelper.nameField(context,
                    "اكتب: سلاين، جلوكوز، AED…", name)
                    .apply { layoutParams = android.widget.LinearLayout.LayoutParams(
                        0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 2f) }
                val priceField = helper.field(context, "السعر ₪", price,
                    android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    .apply { layoutParams = android.widget.LinearLayout.LayoutParams(
                        0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f) }

                SupplyHelper.bind(fragment.lifecycleScope, nameField, priceField)
                val picker  = SupplyHelper.pickButton(context, fragment.lifecycleScope, nameField, priceField)
                // This same Pair instance is added to eqRows and later removed from it, which ties
                // each list entry to one row.
                val pair    = Pair(nameField, priceField)

                val removeBtn = TextView(context).apply {
                    text = "✕"; textSize = 18f; setPadding(16, 8, 16, 8)
                    setTextColor(android.graphics.Color.parseColor("#DC2626"))
                    setOnClickListener { container.removeView(row); fragment.eqRows.remove(pair) }
                }
                row.addView(nameField); row.addView(picker); row.addView(priceField); row.addView(removeBtn)
                fragment.eqRows += pair
                container.addView(row)
            }

            // Whole prices drop the decimal part (12.0 becomes "12", 12.5 stays "12.5"). A null
            // patient or null equipment list adds no rows.
            patient?.equipment?.forEach { addEqRow(it.name,
                if (it.price % 1.0 == 0.0) it.price.toInt().toString() else it.price.toString()) }

            MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
                .apply { text = "➕ إضافة جهاز/مادة"; setOnClickListener { addEqRow() } }
                .also { card.addView(it) }
        }
    }
