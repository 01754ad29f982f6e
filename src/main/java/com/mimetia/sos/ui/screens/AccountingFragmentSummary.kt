/*
 * Fetches the accounting summary once and builds the summary screen from it inside the given
 * container. It adds a full-report button, then a card wrapping a two-column grid of eight stat
 * tiles, then optional cards for recent payments, expenses by category and recent expenses. Each
 * optional card is added only when its list is non-empty. Views are appended in that order, so the
 * button sits above the stats card. Any failure, including a missing response body, hides the
 * progress bar and shows the error text instead.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Converts dp to whole pixels by multiplying and truncating. Callers pass density first, which
 * gives the same product; for example, density 2.75 with 6 dp yields 16 px.
 */
private fun px(dp: Float, d: Int) = (d * dp).toInt()

internal suspend fun AccountingFragment.loadSummaryContent(view: View, container: LinearLayout) {
    try {
        val api = ApiClient.get()
        val res = api.getAccountingSummary()
        // A null body throws here and is handled by the catch below like any other failure.
        val s = res.body()!!
        view.findViewById<ProgressBar?>(R.id.progressForm).visibility = View.GONE

        val fh = FormHelper; val ctx = requireContext(); val d = resources.displayMetrics.density

        // ── Stats grid ────────────────────────────────────────────────────────
        val grid = GridLayout(ctx).apply {
            columnCount = 2
            setPadding(px(d,6), px(d,2), px(d,6), px(d,2))
        }
        // Local holder for one tile's text and hex colours. Amounts are truncated with toInt, so
        // 1234.9 shows as 1234 ₪.
        data class Tile(val value: String, val label: String, val bg: String, val color: String)
        // The net profit tile switches between the green and red colour pair by sign, with zero
        // counted as green. Tiles fill the grid two per row in list order.
        listOf(
            Tile("${s.totalInvoiced.toInt()} ₪",      Tr.t("📋 إجمالي الفواتير"), "#E8EEFC", "#1D4ED8"),
            Tile("${s.totalCollected.toInt()} ₪",     Tr.t("✅ المحصّل"),         "#EAFAF1", "#15803D"),
            Tile("${s.totalDebt.toInt()} ₪",          Tr.t("❌ الديون"),          "#FDECEC", "#DC2626"),
            Tile("${s.totalExpenses.toInt()} ₪",      Tr.t("📊 المصاريف"),        "#FEF3E2", "#B45309"),
            Tile("${s.netProfit.toInt()} ₪",          Tr.t("📈 صافي الربح"),
                if (s.netProfit >= 0) "#EAFAF1" else "#FDECEC",
                if (s.netProfit >= 0) "#15803D" else "#DC2626"),
            Tile("${s.todayCollected.toInt()} ₪",     Tr.t("📅 تحصيل اليوم"),     "#EEF2FF", "#3F51B5"),
            Tile("${s.monthCollected.toInt()} ₪",     Tr.t("📆 تحصيل الشهر"),    "#EEF2FF", "#3F51B5"),
            Tile("${s.monthExpenses.toInt()} ₪",      Tr.t("📆 مصاريف الشهر"),   "#FEF3E2", "#B45309"),
        ).forEach { t -> grid.addView(statTile(ctx,d,t.value,t.label,t.bg,t.color).apply {
            // Zero width combined with a column weight of 1 makes both columns share the row width
            // equally instead of sizing to their text.
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0; height = WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(px(d,4), px(d,4), px(d,4), px(d,4))
            }
        }) }

        // ── Full report button ─────────────────────────────────────────────────
        container.addView(MaterialButton(ctx).apply {
            text = Tr.t("📈  التقرير المالي الكامل — حسب الفترة")
            textSize = 15f; isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0F1D45"))
            cornerRadius = px(d, 14)
            setPadding(px(d,12), px(d,14), px(d,12), px(d,14))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(px(d,10), px(d,6), px(d,10), px(d,4))
            }
            // The period is computed at click time, so it follows the current date rather than the
            // moment the screen loaded.
            setOnClickListener {
                // Report period: from the first day of the current month until today
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val cal = Calendar.getInstance()
                // The end date is formatted before the calendar is moved to day 1, because the
                // same Calendar is reused. On the 17th this gives the 1st to the 17th of that
                // month, and Locale.US keeps the digits ASCII for the URL.
                val to = fmt.format(cal.time)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                val from = fmt.format(cal.time)
                (activity as? MainActivity)?.openWebPage(
                    "/accounting?tab=report&from=$from&to=$to", Tr.t("📈 التقرير المالي")
                )
            }
        })

        // ── Summary card ──────────────────────────────────────────────────────
        container.addView(fh.card(ctx, Tr.t("📊 الملخّص المالي"),
            statsCardBody(grid)
        ))

        // ── Recent Payments ────────────────────────────────────────────────────
        if (s.recentPayments.isNotEmpty()) {
            container.addView(fh.card(ctx, Tr.t("✅ آخر المدفوعات"),
                recentPaymentsCardBody(s, fh, ctx)
            ))
        }

        // ── By Category ───────────────────────────────────────────────────────
        if (s.byCategory.isNotEmpty()) {
            container.addView(fh.card(ctx, Tr.t("📊 المصروفات حسب الفئة"),
                byCategoryCardBody(s, fh, ctx)
            ))
        }

        // ── Recent Expenses ───────────────────────────────────────────────────
        if (s.recentExpenses.isNotEmpty()) {
            // The trailing lambda's receiver is where addView puts each row, and every expense
            // becomes one label/amount row.
            container.addView(fh.card(ctx, Tr.t("🧾 آخر المصروفات")) {
                s.recentExpenses.forEach { exp ->
                    if (exp.employeeId != null && exp.employeeId > 0) {
                        // Copied to a local val so the click listener captures a fixed, non-null
                        // id.
                        val empId = exp.employeeId
                        // Rows tied to an employee show the translated category, or a fixed
                        // fallback, with the employee name. The label is coloured blue, and
                        // tapping the row opens that employee's detail page.
                        fh.infoRow(ctx, "${Tr.t(exp.category ?: "رواتب")} — 👤 ${exp.employeeName ?: ""}  ›", "${exp.amount.toInt()} ₪").also { row ->
                            (row.getChildAt(0) as? TextView)?.setTextColor(Color.parseColor("#1D4ED8"))
                            row.isClickable = true
                            row.setOnClickListener {
                                (activity as? MainActivity)?.openWebPage(
                                    "/employees/$empId/details", Tr.t("👤 تفاصيل الموظف")
                                )
                            }
                            addView(row)
                        }
                    } else {
                        // Other rows use the category untranslated, or a translated generic label,
                        // and append the notes only when they are not blank.
                        addView(fh.infoRow(ctx,
                            (exp.category ?: Tr.t("مصروف")) + if (exp.notes?.isNotBlank() == true) " — ${exp.notes}" else "",
                            "${exp.amount.toInt()} ₪"
                        ))
                    }
                }
            })
        }

    } catch (e: Exception) {
        // The error path mirrors the success path: the spinner is hidden and the exception message
        // is shown as a section in the same container.
        view.findViewById<ProgressBar?>(R.id.progressForm).visibility = View.GONE
        container.addView(FormHelper.section(requireContext(), Tr.t("خطأ: ${e.message}")))
    }
}

/**
 * Builds one rounded tile with the value in bold, in the tile's foreground colour, above a smaller
 * label in fixed grey, both centred.
 */
private fun statTile(ctx: Context, d: Float, value: String, label: String, bg: String, fg: String) =
    LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity     = Gravity.CENTER
        background  = GradientDrawable().apply { setColor(Color.parseColor(bg)); cornerRadius = px(d,14).toFloat() }
        setPadding(px(d,10), px(d,16), px(d,10), px(d,16))
        addView(TextView(ctx).apply { text = value; textSize = 17f; gravity = Gravity.CENTER; setTextColor(Color.parseColor(fg)); typeface = Typeface.DEFAULT_BOLD })
        addView(TextView(ctx).apply { text = label; textSize = 11.5f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#5A6B7B")); setPadding(0,px(d,4),0,0) })
    }
