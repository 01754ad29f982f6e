/*
 * Fetches checklists from the API and maps them to cards for the shared list screen, filtered by
 * car number; the add button and card taps both go through MainActivity.
 */
package com.mimetia.sos.ui.screens

import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.ui.adapters.CardItem

class ChecklistFragment : BaseListFragment() {

    override val showAddButton = true
    override fun onAddClick() { (activity as? MainActivity)?.openChecklistForm() }

    override suspend fun loadItems(query: String): List<CardItem> {
        val resp = ApiClient.get().getChecklists()
        // An error status fails the load; a success without a body shows an empty list.
        if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code()}")
        val list = resp.body() ?: return emptyList()
        // An empty query keeps every checklist; otherwise the match is case-sensitive, and a null
        // carNumber never matches.
        return list.filter { query.isEmpty() || (it.carNumber ?: "").contains(query) }.map {
            // A null checkDate falls back to the first ten characters of createdAt.
            CardItem(
                id = it.id,
                icon = "✅",
                title = "سيارة ${it.carNumber ?: "-"} | ${it.shift ?: ""}",
                subtitle = "${it.paramedicName ?: ""} | ${it.checkDate ?: it.createdAt.take(10)}",
                badge = it.carType ?: ""
            )
        }
    }

    override fun onItemClick(item: CardItem) {
        (activity as? MainActivity)?.openChecklistDetail(item.id)
    }
}
