/*
 * Draws a ring chart in which each (value, color) pair becomes an arc sized by its share of the
 * total, running clockwise from the top, with a bold center label and a smaller sub-label below.
 * Assigning parts redraws the view, but changing center or sub does not.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.collections.emptyList

/** رسم دائري/طوقي مخصّص — بلا مكتبات خارجية. */
class DonutView(ctx: Context) : View(ctx) {
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = Color.parseColor("#111827"); isFakeBoldText = true }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = Color.parseColor("#6B7280") }
    var parts: List<Pair<Float, Int>> = emptyList(); set(v) { field = v; invalidate() }
    var center: String = ""; var sub: String = ""

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val stroke = w * 0.15f
        arcPaint.strokeWidth = stroke
        val pad = stroke / 2f
        // Insetting by half the stroke keeps the thick ring inside the view, because a stroke is
        // centered on its path.
        val rect = RectF(pad, pad, w - pad, h - pad)
        // A non-positive sum falls back to 1 to avoid dividing by zero; values 1 and 3 give sweeps
        // of 90 and 270 degrees.
        val total = parts.sumOf { it.first.toDouble() }.toFloat().let { if (it > 0f) it else 1f }
        var start = -90f
        if (parts.isEmpty()) {
            arcPaint.color = Color.parseColor("#EEF0F4")
            c.drawArc(rect, 0f, 360f, false, arcPaint)
        } else {
            parts.forEach { (v, col) ->
                val sweep = v * 360f / total
                arcPaint.color = col
                c.drawArc(rect, start, sweep, false, arcPaint)
                start += sweep
            }
        }
        centerPaint.textSize = w * 0.20f
        // Lowering the baseline by a quarter of the text size roughly centers the label
        // vertically.
        c.drawText(center, w / 2f, h / 2f + centerPaint.textSize * 0.25f, centerPaint)
        subPaint.textSize = w * 0.09f
        c.drawText(sub, w / 2f, h / 2f + centerPaint.textSize * 0.25f + subPaint.textSize * 1.3f, subPaint)
    }
}
