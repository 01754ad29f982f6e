/*
 * Lists bridge forms fetched from the API as cards, filtered locally by patient or driver name,
 * and shows a dialog of a form's details when its card is tapped. The unfiltered response is kept
 * in cache so a tap can find the full form by the card's id.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.BridgeForm
import com.mimetia.sos.ui.adapters.CardItem

class BridgeFragment : BaseListFragment() {

    override val showAddButton = true

    /**
     * Replaced after each successful fetch; empty until the first one.
     */
    private var cache: List<BridgeForm> = emptyList()

    /**
     * Does nothing unless the host activity is MainActivity.
     */
    override fun onAddClick() {
        (activity as? MainActivity)?.openBridgeForm()
    }

    /**
     * Fetches every form on each call; the subtitle falls back to the first ten characters of
     * createdAt when formDate is null.
     */
    override suspend fun loadItems(query: String): List<CardItem> {
        val response = ApiClient.get().getBridgeForms()
        // Throwing lets the base class show the status code in its error text.
        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code()}")
        val forms = response.body() ?: emptyList()
        cache = forms
        // An empty query keeps every form; matching is a case-sensitive substring test, and a null
        // name counts as empty.
        return forms.filter { query.isEmpty() || (it.patientName ?: "").contains(query) || (it.driverName ?: "").contains(query) }
            .map { f ->
                CardItem(
                    id      = f.id,
                    icon    = if (f.formType == "إدخال") "🚑" else "🏠",
                    title   = f.patientName ?: "مريض",
                    subtitle = "${f.driverName ?: ""} | ${f.carNumber ?: ""} | ${f.formDate ?: f.createdAt.take(10)}",
                    tag     = f.formType
                )
            }
    }

    override fun onItemClick(item: CardItem) {
        // A card whose id is not in cache does nothing when tapped.
        val form = cache.firstOrNull { it.id == item.id } ?: return
        // Only non-null, non-blank fields get a line; the type line is always added.
        val details = buildString {
            appendLine("النوع: ${form.formType}")
            form.formDate?.takeIf { it.isNotBlank() }?.let { appendLine("التاريخ: $it") }
            form.patientName?.takeIf { it.isNotBlank() }?.let { appendLine("المريض: $it") }
            form.patientId?.takeIf { it.isNotBlank() }?.let { appendLine("رقم الهوية: $it") }
            form.driverName?.takeIf { it.isNotBlank() }?.let { appendLine("السائق: $it") }
            form.carNumber?.takeIf { it.isNotBlank() }?.let { appendLine("رقم السيارة: $it") }
        }
        AlertDialog.Builder(requireContext())
            .setTitle("🌉 نموذج جسر")
            .setMessage(details.ifBlank { "لا تفاصيل" })
            .setPositiveButton("إغلاق", null)
            .show()
    }
}
