/*
 * Builds form widgets in code, without XML layouts, so screens can assemble input forms from
 * calls. Every builder sets its own LinearLayout params through linear and converts dp sizes with
 * the display density, so the widgets expect a vertical LinearLayout parent. card owns a vertical
 * container, runs the caller's block inside it after adding the title, and then wraps it in a
 * CardView. The spinner shows translated text while keeping the original strings as its items.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R

/** مساعدات بناء واجهة نماذج الإدخال بلا XML. */
object FormHelper {

    fun section(ctx: Context, title: String) = TextView(ctx).apply {
        text = title; textSize = 13f
        setTextColor(Color.parseColor("#1D4ED8"))
        typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_bold), Typeface.NORMAL)
        setPadding(0, dp(ctx, 16), 0, dp(ctx, 6))
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in LayoutParams, so this gives full width and
        // height fitted to the text.
        layoutParams = linear(-1, -2)
    }

    fun field(
        ctx: Context,
        hint: String,
        value: String = "",
        inputType: Int = InputType.TYPE_CLASS_TEXT
    ) = EditText(ctx).apply {
        // The caller's value is set as the initial text, and the hint shows only while that text
        // is empty.
        this.hint = hint; setText(value); textSize = 14f; this.inputType = inputType
        setTextColor(Color.parseColor("#111827"))
        setHintTextColor(Color.parseColor("#9CA3AF"))
        typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_regular), Typeface.NORMAL)
        background = ctx.getDrawable(R.drawable.bg_input_field)
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
        minHeight = dp(ctx, 48)
        layoutParams = linear(-1, -2).apply { setMargins(0, 0, 0, dp(ctx, 10)) }
    }

    /** يترجم الخيارات بصرياً عند العرض لكن يُعيد نص الخيار الأصلي (العربي) عند القراءة عبر selectedItem. */
    fun spinner(ctx: Context, items: List<String>, selected: String = "") =
        Spinner(ctx).apply {
            // The views show the Tr.t translation of each item, but the adapter still holds the
            // original list. getItem and selectedItem therefore return the untranslated string,
            // which callers can compare against their stored values.
            adapter = object : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    super.getView(position, convertView, parent).also { (it as? TextView)?.text = Tr.t(getItem(position) ?: "") }
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                    super.getDropDownView(position, convertView, parent).also { (it as? TextView)?.text = Tr.t(getItem(position) ?: "") }
            }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // If selected is not in items, indexOf returns -1 and the first item is selected.
            val idx = items.indexOf(selected)
            setSelection(if (idx >= 0) idx else 0)
            background = ctx.getDrawable(R.drawable.bg_input_field)
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            layoutParams = linear(-1, dp(ctx, 48)).apply { setMargins(0, 0, 0, dp(ctx, 10)) }
        }

    /**
     * Label and value split the row width 1:2, because both widths are 0 and set by weight. In a
     * 300 px row, the label gets 100 px and the value 200 px. The row and its divider line are
     * wrapped in a vertical layout, so callers add one view.
     */
    fun infoRow(ctx: Context, label: String, value: String, valueColor: String = "#111827"): LinearLayout {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(ctx, 7), 0, dp(ctx, 7))
            layoutParams = linear(-1, -2)
        }
        row.addView(TextView(ctx).apply {
            text = Tr.t(label); textSize = 12f
            setTextColor(Color.parseColor("#6B7280"))
            typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_regular), Typeface.NORMAL)
            layoutParams = linear(0, -2, 1f)
        })
        row.addView(TextView(ctx).apply {
            text = Tr.t(value); textSize = 13f
            setTextColor(Color.parseColor(valueColor))
            typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_bold), Typeface.NORMAL)
            layoutParams = linear(0, -2, 2f)
        })
        val divider = View(ctx).apply {
            setBackgroundColor(Color.parseColor("#E7EAF0"))
            // The height is 1 raw pixel, not dp, so the line stays hairline-thin on every density.
            layoutParams = LinearLayout.LayoutParams(-1, 1).apply { setMargins(0, dp(ctx, 7), 0, 0) }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = linear(-1, -2)
            addView(row); addView(divider)
        }
    }

    /** زر بعرض البطاقة ينفّذ onClick عند الضغط. */
    fun infoBtn(ctx: Context, label: String, onClick: () -> Unit) = MaterialButton(ctx).apply {
        text = label; textSize = 13f
        layoutParams = linear(-1, -2).apply { setMargins(0, dp(ctx, 8), 0, 0) }
        setOnClickListener { onClick() }
    }

    /** صف أفقي يقسم عرضه بالتساوي بين العناصر. */
    fun row(vararg views: View) = LinearLayout(views[0].context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = linear(-1, -2)
        views.forEach { addView(it, linear(0, -2, 1f)) }
    }

    fun divider(ctx: Context) = View(ctx).apply {
        setBackgroundColor(Color.parseColor("#E7EAF0"))
        layoutParams = LinearLayout.LayoutParams(-1, 1).apply { setMargins(0, dp(ctx, 8), 0, dp(ctx, 8)) }
    }

    /**
     * block runs with inner as its receiver, after the title is added, so anything it adds appears
     * below the title. inner is attached to the card only after block returns.
     */
    fun card(ctx: Context, title: String, block: LinearLayout.() -> Unit): CardView {
        val cv = CardView(ctx).apply {
            radius = dpF(ctx, 16f); cardElevation = dpF(ctx, 3f)
            setCardBackgroundColor(Color.WHITE)
            layoutParams = linear(-1, -2).apply { setMargins(0, 0, 0, dp(ctx, 12)) }
        }
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        }
        inner.addView(TextView(ctx).apply {
            text = title; textSize = 13f
            setTextColor(Color.parseColor("#1D4ED8"))
            typeface = Typeface.create(ctx.resources.getFont(R.font.cairo_bold), Typeface.NORMAL)
            layoutParams = linear(-1, -2).apply { setMargins(0, 0, 0, dp(ctx, 12)) }
        })
        inner.block()
        cv.addView(inner)
        return cv
    }

    /**
     * A weight of 0 uses the two-argument constructor, so views without a weight get plain width
     * and height params.
     */
    private fun linear(w: Int, h: Int, weight: Float = 0f): LinearLayout.LayoutParams =
        if (weight > 0f) LinearLayout.LayoutParams(w, h, weight)
        else LinearLayout.LayoutParams(w, h)

    /**
     * Truncates toward zero. For example, 16 dp at density 2.75 is 44.0, which gives 44 px.
     */
    private fun dp(ctx: Context, v: Int) =
        (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Keeps the fraction, because CardView radius and elevation take floats.
     */
    private fun dpF(ctx: Context, v: Float) =
        v * ctx.resources.displayMetrics.density
}
