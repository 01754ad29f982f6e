/*
 * Appends one centered, full-width TextView holding a fixed translated notice to the given card.
 * The class is itself a function of LinearLayout, so a caller can invoke an instance directly on a
 * card.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

import com.mimetia.sos.utils.Tr

class BuildPatientUiTitle(private val ctx: Context) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
                    val tvFeeExempt = TextView(ctx)
                    tvFeeExempt.text = Tr.t("هذه الحالة معفاة من الرسوم")
                    tvFeeExempt.textSize = 13f
                    tvFeeExempt.setTextColor(Color.parseColor("#6D28D9"))
                    tvFeeExempt.gravity = android.view.Gravity.CENTER
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Margins here are raw pixels, not dp, so the 8-pixel gap above and below
                    // looks smaller on denser screens.
                    lp.setMargins(0, 8, 0, 8)
                    tvFeeExempt.layoutParams = lp
                    card.addView(tvFeeExempt)
    }
}
