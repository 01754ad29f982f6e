/*
 * Fills a card with a single centred grey message for a patient with no recorded payments,
 * spanning the card's width with small vertical margins; it keeps no state beyond the Context used
 * to create the view.
 */
package com.mimetia.sos.ui.screens

import android.widget.LinearLayout
import android.widget.TextView
import com.mimetia.sos.utils.Tr

class PatientNoPaymentsCard(private val ctx: android.content.Context) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        card.addView(TextView(ctx).apply {
            text = Tr.t("لا توجد دفعات مسجلة"); textSize = 13f
            setTextColor(android.graphics.Color.parseColor("#94A3B8"))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 8, 0, 8) }
        })
    }
}
