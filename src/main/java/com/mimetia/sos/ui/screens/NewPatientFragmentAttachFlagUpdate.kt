/*
 * Called with no arguments for one vital field. It reads the field and the age field again on each
 * call and uses VitalsRules to hide tv or show it with an icon, text and colours for the level.
 * For "temp" it also sets the temperature status spinner from the number.
 */
package com.mimetia.sos.ui.screens

import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import android.widget.TextView
import com.mimetia.sos.utils.VitalsRules

/**
 * يُقيّم قيمة الحقل مع العمر ويعرض العلامة المناسبة، ويزامن حالة الحرارة مع قيمتها الرقمية.
 */
internal class NewPatientFragmentAttachFlagUpdate(
    private val key: String,
    private val et: EditText,
    private val fragment: NewPatientFragment,
    private val tv: TextView
) : Function0<Unit> {
        override fun invoke() {
            val v = et.text.toString()
            // An age that does not parse is passed on as null.
            val age = fragment.etAge.text.toString().toDoubleOrNull()
            val r = VitalsRules.evaluate(key, v, age)
            if (r == null) { tv.visibility = android.view.View.GONE }
            else {
                val (bg, fg) = VitalsRules.colors(r.level)
                tv.text = "${VitalsRules.icon(r.level)} ${r.text}"
                tv.setTextColor(fg)
                tv.background = GradientDrawable().apply { setColor(bg); cornerRadius = 12f }
                tv.visibility = android.view.View.VISIBLE
            }
            // ── ربط الحرارة الرقمية ↔ حالة الحرارة ──
            if (key == "temp") {
                val d = et.text.toString().toDoubleOrNull()
                if (d != null) {
                    // Both comparisons are strict: 38.0 gives index 1, 35.5 gives index 2, and
                    // 37.5 or 36.0 gives index 0. Text that is not a number leaves the spinner as
                    // it is.
                    val status = when { d > 37.5 -> "حرارة"; d < 36.0 -> "برودة"; else -> "طبيعي" }
                    // The index goes straight to spTempStatus, so this list's order has to match
                    // that spinner's items.
                    val idx = listOf("طبيعي","حرارة","برودة").indexOf(status)
                    if (idx >= 0) fragment.spTempStatus.setSelection(idx)
                }
            }
        }
    }
