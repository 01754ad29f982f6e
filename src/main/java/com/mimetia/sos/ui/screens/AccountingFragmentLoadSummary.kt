/*
 * Builds the accounting summary screen from a single summary request. The loader fetches the
 * summary, hides the progress bar, and then appends views to formContainer in a fixed order. The
 * order is: the full-report button, the summary card holding a two-column grid of eight stat
 * tiles, then the recent-payments, expenses-by-category and recent-expenses cards, each only when
 * its list is non-empty. Any exception hides the progress bar and appends an error section
 * instead. px handles dp sizing and statTile builds the tile views.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper

/**
 * Converts dp to whole pixels by multiplying by the density d and truncating; with d = 2.75, 14 dp
 * gives 38 px.
 */
private fun px(d: Float, dp: Int) = (dp * d).toInt()

/**
 * Builds a vertical, centred, rounded tile with the bold value above a smaller grey label;
 * Color.parseColor throws on a colour string it cannot parse.
 */
private fun statTile(context: Context, d: Float, value: String, label: String, bgColor: String, textColor: String): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.parseColor(bgColor))
            cornerRadius = px(d, 14).toFloat()
        }
        setPadding(px(d, 10), px(d, 16), px(d, 10), px(d, 16))
        addView(TextView(context).apply {
            text = value; textSize = 17f; gravity = Gravity.CENTER
            setTextColor(Color.parseColor(textColor)); typeface = Typeface.DEFAULT_BOLD
        })
        addView(TextView(context).apply {
            text = label; textSize = 11.5f; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#5A6B7B")); setPadding(0, px(d, 4), 0, 0)
        })
    }
}

internal class AccountingFragmentLoadSummary(
    private val view: View,
    private val fragment: AccountingFragment,
    private val formContainer: LinearLayout
) {
    internal suspend fun invoke() {
        try {
            val resp = ApiClient.get().getAccountingSummary()
            // The !! turns a null body into a NullPointerException, which the catch reports as an
            // error section.
            val s = resp.body()!!; view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
            val ctx = fragment.requireContext(); val d = fragment.resources.displayMetrics.density

            // KPI stat tiles ──
            val profit = s.netProfit
            // Each entry holds the value, label, background colour and text colour. The profit
            // tile switches to red when netProfit is negative, and toInt truncates toward zero, so
            // -150.7 shows as "-150 ₪".
            val tiles = listOf(
                listOf("${s.totalInvoiced.toInt()} ₪", "📋 إجمالي الفواتير", "#E8EEFC", "#1D4ED8"),
                listOf("${s.totalCollected.toInt()} ₪", "✅ المحصّل", "#EAFAF1", "#15803D"),
                listOf("${s.totalDebt.toInt()} ₪", "❌ الديون", "#FDECEC", "#DC2626"),
                listOf("${s.totalExpenses.toInt()} ₪", "📊 المصاريف", "#FEF3E2", "#B45309"),
                listOf("${profit.toInt()} ₪", "📈 صافي الربح", if (profit >= 0) "#EAFAF1" else "#FDECEC", if (profit >= 0) "#15803D" else "#DC2626"),
                listOf("${s.todayCollected.toInt()} ₪", "📅 تحصيل اليوم", "#EEF2FF", "#3F51B5"),
                listOf("${s.monthCollected.toInt()} ₪", "📆 تحصيل الشهر", "#EEF2FF", "#3F51B5"),
                listOf("${s.monthExpenses.toInt()} ₪", "📆 مصاريف الشهر", "#FEF3E2", "#B45309")
            )
            val grid = GridLayout(ctx).apply {
                columnCount = 2
                setPadding(px(d, 6), px(d, 2), px(d, 6), px(d, 2))
                tiles.forEach { tile ->
                    addView(statTile(ctx, d, tile[0] as String, tile[1] as String, tile[2] as String, tile[3] as String).apply {
                        // A width of 0 with column weight 1 splits each row's width equally
                        // between the two tiles.
                        layoutParams = GridLayout.LayoutParams().apply {
                            width = 0; height = GridLayout.LayoutParams.WRAP_CONTENT
                            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                            setMargins(px(d, 4), px(d, 4), px(d, 4), px(d, 4))
                        }
                    })
                }
            }

            // Full report button ──
            formContainer.addView(MaterialButton(ctx).apply {
                text = "📈  التقرير المالي الكامل — حسب الفترة"
                textSize = 15f; isAllCaps = false; typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#0F1D45"))
                cornerRadius = px(d, 14)
                setPadding(px(d, 12), px(d, 14), px(d, 12), px(d, 14))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(px(d, 10), px(d, 6), px(d, 10), px(d, 4))
                }
                // The safe cast makes the click do nothing when the host activity is not
                // MainActivity.
                setOnClickListener {
                    // Report range: first day of the current month up to today
                    val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    val c = java.util.Calendar.getInstance()
                    val toDate = today.format(c.time)
                    // set mutates c in place, so toDate has to be formatted before this line.
                    c.set(java.util.Calendar.DAY_OF_MONTH, 1)
                    val fromDate = today.format(c.time)
                    (fragment.activity as? MainActivity)?.openWebPage(
                        "/accounting?tab=report&from=$fromDate&to=$toDate",
                        "📈 التقرير المالي"
                    )
                }
            })

            // Summary card and recent payments ──
            formContainer.addView(FormHelper.card(ctx, "📊 الملخّص المالي",
                AccountingFragmentLoadSummary3(grid)))
            if (s.recentPayments.isNotEmpty()) {
                formContainer.addView(FormHelper.card(ctx, "✅ آخر المدفوعات",
                    AccountingFragmentLoadSummary4(s, ctx)))
            }

            // Expenses by category ──
            if (s.byCategory.isNotEmpty()) {
                formContainer.addView(FormHelper.card(ctx, "📊 المصروفات حسب الفئة",
                    AccountingFragmentLoadSummary5(s, ctx)))
            }

            // Recent expenses ──
            if (s.recentExpenses.isNotEmpty()) {
                formContainer.addView(FormHelper.card(ctx, "🧾 آخر المصروفات",
                    AccountingFragmentLoadSummary6(s, ctx, fragment)))
            }

        } catch (e: Exception) {
            // Hidden here too because the request or the body check can fail before the success
            // path hides it; the error section is added after anything already appended.
            view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
            formContainer.addView(FormHelper.section(fragment.requireContext(), "خطأ: ${e.message}"))
        }
    }
}
