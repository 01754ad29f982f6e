/*
 * Adds one info row per recent payment in the summary, showing who paid and the whole-number
 * amount.
 */
package com.mimetia.sos.ui.screens

import android.widget.LinearLayout
import com.mimetia.sos.data.models.AccountingSummary
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr

class RecentPaymentsCard(
    private val summary: AccountingSummary,
    private val helper: FormHelper,
    private val ctx: android.content.Context,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        summary.recentPayments.forEach { p ->
            card.addView(helper.infoRow(ctx,
                (if (p.patientName.isNullOrBlank()) Tr.t("دفعة") else p.patientName!!) + (if (p.method.isNullOrBlank()) "" else " • ${p.method}"),
                "${p.amount.toInt()} ₪"))
        }
    }
}
