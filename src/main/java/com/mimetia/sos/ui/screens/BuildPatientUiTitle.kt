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
    override fun invoke(thisCard: LinearLayout) {
                    val tvUninsured = TextView(ctx)
                    tvUninsured.text = Tr.t("هذه الحالة معفاة من الرسوم")
                    tvUninsured.textSize = 13f
                    tvUninsured.setTextColor(Color.parseColor("#6D28D9"))
                    tvUninsured.gravity = android.view.Gravity.CENTER
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Margins here are raw pixels, not dp, so the 8-pixel gap above and below
                    // looks smaller on denser screens.
                    lp.setMargins(0, 8, 0, 8)
                    tvUninsured.layoutParams = lp
                    thisCard.addView(tvUninsured)
    }
}
