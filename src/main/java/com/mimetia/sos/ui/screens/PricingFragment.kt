/*
 * Lists price rules from the API as cards filtered by a search query, and lets the user add, edit
 * or delete rules through dialogs. loadItems refreshes cache, which onItemClick searches by card
 * id to offer edit or delete. showEditor builds a form and posts either an add or an update. After
 * any successful change, loadData reloads the list, which runs loadItems again. Network calls run
 * in lifecycleScope, and any exception becomes an error toast.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.PriceRule
import com.mimetia.sos.ui.adapters.CardItem
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

/** شاشة التسعيرة */
class PricingFragment : BaseListFragment() {

    override val showAddButton = true
    /**
     * Holds the full unfiltered list from the last load, so a tapped card's id can be resolved
     * back to its rule.
     */
    private var cache: List<PriceRule> = emptyList()

    /**
     * The arrow follows the reading direction: → in English, ← otherwise, so it points from origin
     * city to destination city.
     */
    private fun route(r: PriceRule) = "${Tr.t(r.cityFrom)} ${if (Tr.isEn) "→" else "←"} ${Tr.t(r.cityTo)}"

    override suspend fun loadItems(query: String): List<CardItem> {
        // An error status fails the load; a success with no body leaves an empty list, while
        // exceptions reach the caller.
        val resp = ApiClient.get().getPriceRulesList()
        if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code()}")
        cache = resp.body().orEmpty()
        // An empty query keeps every rule. Raw city names match case-sensitively, but the
        // translated route text matches ignoring case. The price is truncated for display, so 12.9
        // shows as 12.
        return cache.filter { query.isEmpty() || it.cityFrom.contains(query) || it.cityTo.contains(query) ||
                route(it).contains(query, ignoreCase = true) }
            .map { CardItem(it.id, "💲", route(it), "${it.price.toInt()} ₪") }
    }

    override fun onAddClick() = showEditor(null)

    override fun onItemClick(item: CardItem) {
        // If the rule is no longer in cache, the tap does nothing.
        val r = cache.firstOrNull { it.id == item.id } ?: return
        AlertDialog.Builder(requireContext()).setTitle(route(r))
            .setMessage(if (Tr.isEn) "Current price: ${r.price.toInt()} ₪" else "السعر الحالي: ${r.price.toInt()} ₪")
            .setPositiveButton(Tr.t("تعديل")) { _, _ -> showEditor(r) }
            .setNegativeButton(Tr.t("حذف")) { _, _ -> confirmDelete(r) }
            .setNeutralButton(Tr.t("إلغاء"), null).show()
    }

    private fun confirmDelete(r: PriceRule) {
        AlertDialog.Builder(requireContext()).setTitle(Tr.t("حذف التسعيرة"))
            .setMessage(if (Tr.isEn) "Delete ${route(r)}?" else "حذف ${route(r)}؟")
            .setPositiveButton(Tr.t("حذف")) { _, _ -> lifecycleScope.launch {
                // Only a successful HTTP status triggers a reload.
                try { val ok = ApiClient.get().deletePriceRule(r.id).isSuccessful
                    toast(Tr.t(if (ok) "تم الحذف" else "فشل الحذف")); if (ok) loadData()
                } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { toast(Tr.t("خطأ في الاتصال")) } } }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }

    private fun showEditor(r: PriceRule?) {
        // Converts 16dp to pixels; at density 2.0 that is 32px.
        val ctx = requireContext(); val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, 0) }
        val from = EditText(ctx).apply { hint = Tr.t("من مدينة"); gravity = Gravity.START; setText(r?.cityFrom ?: "") }
        val to = EditText(ctx).apply { hint = Tr.t("إلى مدينة"); gravity = Gravity.START; setText(r?.cityTo ?: "") }
        val price = EditText(ctx).apply { hint = Tr.t("السعر (₪)"); gravity = Gravity.START
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(r?.let { if (it.price % 1.0 == 0.0) it.price.toInt().toString() else it.price.toString() } ?: "") }
        box.addView(from, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        box.addView(to, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        box.addView(price, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        AlertDialog.Builder(ctx).setTitle(Tr.t(if (r == null) "تسعيرة جديدة" else "تعديل التسعيرة"))
            .setView(box).setPositiveButton(Tr.t("حفظ")) { _, _ ->
                val f = from.text.toString().trim(); val t = to.text.toString().trim()
                // An empty or unparsable price is sent as 0.0.
                val p = price.text.toString().toDoubleOrNull() ?: 0.0
                // This return only skips the save; the dialog still closes and the typed text is
                // lost.
                if (f.isEmpty() || t.isEmpty()) { toast(Tr.t("أدخل المدينتين")); return@setPositiveButton }
                val body = JsonObject().apply { addProperty("city_from", f); addProperty("city_to", t); addProperty("price", p) }
                lifecycleScope.launch { try {
                    // With no existing rule, the form creates a new one; otherwise it updates the
                    // rule with the same id.
                    val ok = if (r == null) ApiClient.get().addPriceRule(body).isSuccessful
                             else ApiClient.get().updatePriceRule(r.id, body).isSuccessful
                    toast(Tr.t(if (ok) "تم الحفظ" else "فشل الحفظ")); if (ok) loadData()
                } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { toast(Tr.t("خطأ في الاتصال")) } }
            }.setNegativeButton(Tr.t("إلغاء"), null).show()
    }
    private fun toast(m: String) = Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show()
}
