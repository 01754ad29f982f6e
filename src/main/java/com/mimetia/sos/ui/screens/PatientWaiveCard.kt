/*
 * Builds the humanitarian-waiver section of a patient's accounting card: a reason field, then a
 * button showing the remaining amount. Clicking the button asks for confirmation before handing
 * the waiver to submitPatientWaive. The amount is fixed when the card is constructed, so the
 * labels and the submitted value stay the same until the card is rebuilt.
 */
package com.mimetia.sos.ui.screens

import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

class PatientWaiveCard(
    private val helper: FormHelper,
    private val ctx: android.content.Context,
    private val remaining: Double,
    private val fragment: AccountingFragment,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        val etReason = helper.field(ctx, Tr.t("سبب الإعفاء"), "إعفاء إنساني")
        card.addView(etReason)
        card.addView(MaterialButton(ctx).apply {
            text = Tr.t("💙 إعفاء ${remaining.toInt()} ₪"); textSize = 14f
            setTextColor(android.graphics.Color.WHITE)
            setBackgroundColor(android.graphics.Color.parseColor("#6D28D9"))
            cornerRadius = 28
            layoutParams = LinearLayout.LayoutParams(-1, 130).apply { setMargins(0, 8, 0, 0) }
            setOnClickListener {
                androidx.appcompat.app.AlertDialog.Builder(ctx)
                    .setTitle(Tr.t("إعفاء إنساني"))
                    .setMessage(Tr.t("تأكيد إعفاء ${remaining.toInt()} ₪ لهذا المريض؟"))
                    .setPositiveButton(Tr.t("تأكيد")) { _, _ ->
                        fragment.viewLifecycleOwner.lifecycleScope.launch { submitWaiver(fragment, remaining, etReason, ctx) }
                    }
                    .setNegativeButton(Tr.t("إلغاء"), null).show()
            }
        })
    }
}
