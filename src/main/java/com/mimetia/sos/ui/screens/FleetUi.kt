/*
 * Builds styled Android views in code for the fleet screens from one shared color palette and a
 * regular/bold Cairo font pair. Every size goes through dp(), which scales by the context's
 * display density, and most backgrounds come from rounded(). Small helpers (tv, lp, rounded) feed
 * the larger builders (hero, heroTiles, statsRow, tag, chip, card, segment), which return new
 * views for the caller to attach. No state is kept between calls beyond the constructor's context,
 * and taps are passed back through caller lambdas.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.mimetia.sos.R
import java.util.Locale

/** Shared look for the fleet sections. */
class FleetUi(private val ctx: Context) {

    /**
     * Each color is parsed once per instance into a packed ARGB int, ready for setTextColor or
     * rounded().
     */
    val pri = Color.parseColor("#1D4ED8")
    val ink = Color.parseColor("#111827")
    val t2 = Color.parseColor("#6B7280")
    val line = Color.parseColor("#E7EAF0")
    val bg = Color.parseColor("#F4F6F9")
    val bad = Color.parseColor("#DC2626")
    val ok = Color.parseColor("#15803D")
    val warn = Color.parseColor("#B45309")
    val side = Color.parseColor("#0F1D45")
    val soft = Color.parseColor("#C7D2FE")

    /**
     * Truncates instead of rounding: at density 2.625, dp(1) gives 2 px and dp(14) gives 36 px
     * (36.75 cut down).
     */
    fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * Chooses the bold or regular Cairo resource, and the nullable result goes straight into a
     * TextView typeface.
     */
    fun font(bold: Boolean): Typeface? =
        ResourcesCompat.getFont(ctx, if (bold) R.font.cairo_bold else R.font.cairo_regular)

    /**
     * The radius is in dp and converted here. The stroke is 1 dp wide and is drawn only when a
     * stroke color is passed.
     */
    fun rounded(fill: Int, r: Int = 14, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(r).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    /**
     * Locale.US fixes comma grouping whatever the device locale, and %.0f rounds half-up, so
     * 12345.6 becomes "12,346 ₪".
     */
    fun money(v: Double) = String.format(Locale.US, "%,.0f ₪", v)
    fun num(v: Double) = String.format(Locale.US, "%,.0f", v)

    /**
     * The size is in sp because TextView.textSize takes scaled pixels.
     */
    fun tv(t: String, size: Float, color: Int = ink, bold: Boolean = false) = TextView(ctx).apply {
        text = t; textSize = size; setTextColor(color); typeface = font(bold)
    }

    /**
     * Callers pass -1 and -2, the values of MATCH_PARENT and WRAP_CONTENT. A width of 0 with
     * weight 1 splits a row evenly among its children.
     */
    fun lp(w: Int, h: Int, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight)

    /** Dark KPI banner with label, big value and sub text. */
    fun hero(title: String, value: String, sub: String): LinearLayout {
        // Stacks the title, the large value and the subtitle vertically on the dark side color.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(side, 16)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(tv(title, 13f, soft, true))
            addView(tv(value, 26f, Color.WHITE, true))
            addView(tv(sub, 12f, soft))
        }
    }

    /** Row of small stat tiles (label + value). */
    fun heroTiles(items: List<Pair<String, String>>): LinearLayout {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = lp(-1, -2).apply { topMargin = dp(10) }
        }
        // Each tile has weight 1 and a 6 dp end margin, so n tiles share the width equally after n
        // × 6 dp of gaps.
        items.forEach { (l, v) ->
            row.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(Color.parseColor("#1E2B5C"), 10)
                setPadding(dp(8), dp(6), dp(8), dp(6))
                addView(tv(l, 11f, soft, true))
                addView(tv(v, 13f, Color.WHITE, true))
            }, lp(0, -2, 1f).apply { marginEnd = dp(6) })
        }
        return row
    }

    /** A unified stats bar — several metrics in ONE rounded container
     *  (subs: optional second line per item). */
    fun statsRow(items: List<Triple<String, String, Int>>,
                 subs: List<String>? = null): LinearLayout {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(Color.parseColor("#FAFBFC"), 10, line)
            layoutParams = lp(-1, -2).apply { topMargin = dp(10) }
        }
        // The Triple's third value is the value text's color int. The label always uses t2.
        items.forEachIndexed { i, (label, value, color) ->
            row.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(2), dp(7), dp(2), dp(7))
                addView(tv(label, 10.5f, t2, true).apply {
                    gravity = Gravity.CENTER
                })
                addView(tv(value, 14f, color, true).apply {
                    gravity = Gravity.CENTER
                })
                // Subtitles are matched by index, so a null or shorter subs list just leaves out
                // the second line for the unmatched items.
                subs?.getOrNull(i)?.let { s ->
                    addView(tv(s, 10f, t2, false).apply {
                        gravity = Gravity.CENTER
                    })
                }
            }, lp(0, -2, 1f))
        }
        return row
    }

    /** Status tag (pill). */
    fun tag(t: String, fg: String, bgc: String) = tv(t, 11f, Color.parseColor(fg), true).apply {
        background = rounded(Color.parseColor(bgc), 20)
        setPadding(dp(10), dp(3), dp(10), dp(3))
        layoutParams = lp(-2, -2).apply { marginStart = dp(4) }
    }

    /** Tappable chip button. */
    fun chip(t: String, fg: String, bgc: String, onClick: () -> Unit) = TextView(ctx).apply {
        text = t; textSize = 12.5f; typeface = font(true)
        setTextColor(Color.parseColor(fg))
        gravity = Gravity.CENTER
        background = rounded(Color.parseColor(bgc), 20)
        setPadding(dp(12), dp(6), dp(12), dp(6))
        layoutParams = lp(-2, -2).apply { marginEnd = dp(6) }
        // The click listener is wrapped, so onClick runs with no access to the tapped view.
        setOnClickListener { onClick() }
    }

    /** Generic content card container. */
    fun card(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, 14, line)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        // The bottom margin spaces out cards stacked in a vertical parent.
        layoutParams = lp(-1, -2).apply { bottomMargin = dp(8) }
    }

    /** Segmented tab control (N options) — current highlighted. */
    fun segment(opts: List<Pair<String, String>>, cur: String,
                onPick: (String) -> Unit): LinearLayout {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(bg, 12)
            setPadding(dp(3), dp(3), dp(3), dp(3))
            layoutParams = lp(-1, -2).apply { topMargin = dp(8) }
        }
        // An option is highlighted only when its id equals cur. If cur matches nothing, no option
        // is filled, and duplicate ids are all filled.
        opts.forEach { (id, label) ->
            val on = id == cur
            row.addView(TextView(ctx).apply {
                text = label; textSize = 13f; typeface = font(true)
                gravity = Gravity.CENTER
                setTextColor(if (on) Color.WHITE else t2)
                background = if (on) rounded(pri, 10) else null
                setPadding(0, dp(8), 0, dp(8))
                // The row does not restyle itself on a tap. The caller must rebuild it with the
                // picked id as cur to move the highlight.
                setOnClickListener { onPick(id) }
            }, lp(0, -2, 1f))
        }
        return row
    }
}
