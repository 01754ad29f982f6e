/*
 * Renders a patient's payment history into a card, in the order given by PaymentSortComparator.
 * Each payment becomes a row of method label, optional notes and amount, followed by an optional
 * staff link, the fragment's action buttons for that payment and a thin divider. A closing row
 * shows totalPaid as supplied by the caller rather than a sum computed here.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.Tr

class PatientPaymentsCard(
    private val patient: Patient,
    private val ctx: android.content.Context,
    private val fragment: AccountingFragment,
    private val totalPaid: Double,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        patient.payments.sortedWith(PaymentSortComparator()).forEach { pay ->
            val (labelAndBg, fg) = when (pay.method) {
                "cash"      -> Tr.t("💵 كاش")    to "#E7F5EC" to "#15803D"
                "bank"      -> Tr.t("🏦 بنكي")    to "#E8EEFC" to "#1D4ED8"
                "insurance" -> Tr.t("🛡️ تأمين")  to "#D6DBDF" to "#111827"
                "waive"     -> Tr.t("💙 إعفاء")  to "#F3EFFD" to "#6D28D9"
                else        -> Tr.t("📝 شيك")    to "#FDF3E3" to "#B45309"
            }
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, 10, 0, 10)
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
            row.addView(TextView(ctx).apply {
                text = labelAndBg.first; textSize = 13f
                setTextColor(android.graphics.Color.parseColor(fg))
                // Width 0 with weight 1 lets the label and, when present, the notes split the free
                // width equally, while the amount keeps its natural size.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            if (!pay.notes.isNullOrEmpty()) row.addView(TextView(ctx).apply {
                text = pay.notes; textSize = 11f
                setTextColor(android.graphics.Color.parseColor("#6B7280"))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            row.addView(TextView(ctx).apply {
                // toInt truncates toward zero, so an amount of 149.75 shows as 149.
                text = "${pay.amount.toInt()} ₪"; textSize = 13f
                setTextColor(android.graphics.Color.parseColor("#15803D"))
                typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(-2, -2)
            })
            card.addView(row)
            // The receiving-staff line appears only when byName has non-blank text.
            if (!pay.byName.isNullOrBlank())
                card.addView(fragment.staffLink(ctx, Tr.t("استلمها: 👤 ${pay.byName}"), pay.byEmpId, 12f))
            card.addView(fragment.paymentActions(ctx, pay))
            card.addView(android.view.View(ctx).apply {
                setBackgroundColor(android.graphics.Color.parseColor("#F4F6F9"))
                // A height of one pixel draws a full-width separator between payments.
                layoutParams = LinearLayout.LayoutParams(-1, 1)
            })
        }
        val tot = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0,10,0,0) }
        tot.addView(TextView(ctx).apply { text = Tr.t("الإجمالي"); textSize = 13f; setTextColor(android.graphics.Color.parseColor("#111827")); typeface = Typeface.DEFAULT_BOLD; layoutParams = LinearLayout.LayoutParams(0,-2,1f) })
        tot.addView(TextView(ctx).apply { text = "${totalPaid.toInt()} ₪"; textSize = 14f; setTextColor(android.graphics.Color.parseColor("#15803D")); typeface = Typeface.DEFAULT_BOLD })
        card.addView(tot)
    }
}
