/*
 * Builds the GCS section of a patient card: a header row of four labels, then a row of four
 * spinners made by fragment.makeGcsSpinner, then a total line. The spinners and the total view are
 * stored in fields of the fragment, so the fragment's other code can reach them. Saved scores
 * arrive as IntRefs and become spinner indexes. After the total is computed once, one shared
 * GcsCardListener is attached to the eyes, verbal and motor spinners so that changing them
 * computes the total again.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GcsCardBuilder(
    private val context: android.content.Context,
    private val fragment: NewPatientFragment,
    private val eyesItems: List<String>,
    private val savedEyes: Ref.IntRef,
    private val verbalItems: List<String>,
    private val savedVerbal: Ref.IntRef,
    private val motorItems: List<String>,
    private val savedMotor: Ref.IntRef,
    private val skinItems: List<String>,
    private val savedSkin: Ref.IntRef
) : Function1<android.widget.LinearLayout, Unit> {
        override fun invoke(card: android.widget.LinearLayout) {
            // عناوين الأعمدة
            android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
                // The four labels have equal weights, so each sits over the spinner in the same
                // position in the next row.
                for (h in listOf("Eyes", "Verbal", "Motor", "Skin Color")) {
                    TextView(context).apply { text = h; textSize = 11f; gravity = android.view.Gravity.CENTER
                        setTextColor(Color.parseColor("#1D4ED8"))
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f) }
                        .also { addView(it) }
                }
            }.also { card.addView(it) }

            // الـ 4 سبينر سطر واحد
            fragment.spGcsEyes = fragment.makeGcsSpinner(context, eyesItems,
                savedEyes.element - 1)         // إيجاد index بناءً على النقاط
            // The verbal list is indexed from the highest score down: a score of 5 gives index 0
            // and a score of 1 gives index 4. The eyes list runs upward: a score of 4 gives index
            // 3.
            fragment.spGcsVerbal = fragment.makeGcsSpinner(context, verbalItems,
                5 - savedVerbal.element)
            // The motor list also runs from the highest score down: a score of 6 gives index 0.
            fragment.spGcsMotor = fragment.makeGcsSpinner(context, motorItems,
                6 - savedMotor.element)
            // The skin value is stored as an index and not as a score, and it is clamped into the
            // list's range.
            fragment.spGcsSkin = fragment.makeGcsSpinner(context, skinItems,
                savedSkin.element.coerceIn(0, skinItems.size - 1))

            android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
                setPadding(0, 8, 0, 8)
                addView(fragment.spGcsEyes); addView(fragment.spGcsVerbal)
                addView(fragment.spGcsMotor); addView(fragment.spGcsSkin)
            }.also { card.addView(it) }

            // سطر المجموع — مرجع في الكلاس
            fragment.tvGcsTotal = TextView(context).apply {
                textSize = 13f; setTextColor(Color.parseColor("#DC2626"))
                setPadding(0, 8, 0, 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            }.also { card.addView(it) }

            // Called after every spinner and tvGcsTotal have been assigned, so the total shows
            // before any selection changes.
            fragment.updateGcsTotal()

            // ربط اختيارات العين والكلام والحركة بإعادة الحساب
            val listener = GcsCardListener(fragment)
            fragment.spGcsEyes.onItemSelectedListener = listener
            fragment.spGcsVerbal.onItemSelectedListener = listener
            // The skin spinner gets no listener, so changing it does not run updateGcsTotal from
            // here.
            fragment.spGcsMotor.onItemSelectedListener = listener
        }
    }
