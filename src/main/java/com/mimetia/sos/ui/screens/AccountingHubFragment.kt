/*
 * Builds an accounting screen with a scrollable row of tab pills above a frame that holds one
 * child fragment at a time. onCreateView builds the layout and restores the selected tab key and
 * the frame's view id. onViewCreated then draws the pills and loads the matching child. Tapping a
 * tab sets cur, redraws the pills and swaps the child through show. The report tab instead opens a
 * web page and leaves the selection unchanged.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * شاشة المحاسبة بتبويبات: النظرة العامة والدفعات والمصروفات والسيارات
 * تُحمَّل داخل الشاشة، و"التقرير" يفتح صفحة الويب.
 */
class AccountingHubFragment : Fragment() {
    private lateinit var ui: FleetUi
    private lateinit var tabsRow: LinearLayout
    /**
     * Saved and restored so the body frame keeps the same id across recreation, since that id is
     * the container the child fragment manager replaces into.
     */
    private var bodyId = View.generateViewId()
    /**
     * Key of the selected tab; show loads the overview child for any key it does not list.
     */
    private var cur = "overview"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        ui = FleetUi(c)
        cur = savedInstanceState?.getString("tab") ?: cur
        bodyId = savedInstanceState?.getInt("bodyId", bodyId) ?: bodyId

        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.bg)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // شريط التبويبات
        val hs = HorizontalScrollView(c).apply {
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(Color.WHITE)
            setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        }
        tabsRow = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        hs.addView(tabsRow)
        root.addView(hs, ui.lp(-1, -2))
        root.addView(View(c).apply { setBackgroundColor(ui.line) }, ui.lp(-1, ui.dp(1)))

        // Zero height with weight 1 makes the body fill whatever height remains below the tab bar
        // and the divider.
        root.addView(FrameLayout(c).apply { id = bodyId }, ui.lp(-1, 0, 1f))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        renderTabs()
        // Runs on every view creation, so a fresh child for cur replaces any child restored by the
        // fragment manager.
        show(cur)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tab", cur)
        outState.putInt("bodyId", bodyId)
    }

    private fun renderTabs() {
        // The pills are rebuilt after each selection change so their colours follow cur, and
        // clearing first keeps them from being added twice.
        tabsRow.removeAllViews()
        listOf(
            "overview" to "📊 نظرة عامة",
            "payments" to "💵 الدفعات",
            "expenses" to "🧾 المصروفات",
            "vehicles" to "🚑 السيارات",
            "report" to "📈 التقرير",
        ).forEach { (key, label) ->
            val on = key == cur
            val p = TextView(requireContext()).apply {
                text = label
                textSize = 13.5f
                typeface = ui.font(true)
                gravity = Gravity.CENTER
                setTextColor(if (on) Color.WHITE else ui.t2)
                background = ui.rounded(if (on) ui.pri else ui.bg, 10)
                setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
                setOnClickListener {
                    // Report never assigns cur, so the highlighted pill stays on the content being
                    // shown.
                    if (key == "report") {
                        openReport()
                    } else if (key != cur) {
                        cur = key
                        renderTabs()
                        show(key)
                    }
                }
            }
            tabsRow.addView(p, ui.lp(-2, -2).apply { marginEnd = ui.dp(6) })
        }
    }

    /** يفتح صفحة التقرير المالي على الويب من أول الشهر الحالي حتى اليوم. */
    private fun openReport() {
        val cal = Calendar.getInstance()
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val to = fmt.format(cal.time)
        // If today is the 17th, to holds the 17th and from becomes the 1st of the same month;
        // Locale.US keeps the digits in the URL Western.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        (activity as? MainActivity)?.openWebPage(
            "/accounting?tab=report&from=${fmt.format(cal.time)}&to=$to", "📈 التقرير المالي")
    }

    fun show(k: String) {
        // The click path has already set cur, so only outside callers with a new key trigger the
        // redraw here.
        if (k != cur) { cur = k; renderTabs() }
        val child: Fragment = when (k) {
            "payments" -> AccPaymentsFragment()
            "expenses" -> ExpensesFragment()
            "vehicles" -> AccVehiclesFragment()
            else -> AccOverviewFragment()
        }
        // commitAllowingStateLoss does not throw when called after the fragment's state has been
        // saved.
        childFragmentManager.beginTransaction()
            .replace(bodyId, child)
            .commitAllowingStateLoss()
    }
}
