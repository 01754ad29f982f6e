/*
 * Adds one info row per expense category in the summary, pairing the category name, or a fallback
 * label when it is null, with its total truncated to whole units.
 */
package com.mimetia.sos.ui.screens

import android.widget.LinearLayout
import com.mimetia.sos.data.models.AccountingSummary
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr

class ExpenseCategoriesCard(
    private val summary: AccountingSummary,
    private val helper: FormHelper,
    private val ctx: android.content.Context,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        summary.byCategory.forEach { cat ->
            card.addView(helper.infoRow(ctx, cat.category ?: Tr.t("أخرى"), "${cat.total.toInt()} ₪"))
        }
    }
}
