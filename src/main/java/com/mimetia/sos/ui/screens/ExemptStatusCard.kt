/*
 * Appends one centered, purple line to the accounting form container saying the case is exempt
 * from fees; each call on the same container adds another copy.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Exempt status card for the accounting screen
 */
class ExemptStatusCard(private val ctx: Context) {
    operator fun invoke(formContainer: LinearLayout) {
        formContainer.addView(TextView(ctx).apply {
            text = "هذه الحالة معفاة من الرسوم"
            textSize = 13f
            setTextColor(Color.parseColor("#6D28D9"))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 8, 0, 8) }
        })
    }
}
