/*
 * Builds the profile cards for the shared list screen. It fetches profiles from the API with the
 * search query already applied and turns each one into a card with a gender icon, a short info
 * line and an allergy badge. Taps go to MainActivity's profile detail screen, and no add button is
 * shown.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color

import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.ui.adapters.CardItem
import com.mimetia.sos.utils.Tr

/** الملفات الطبية. */
class ProfilesFragment : BaseListFragment() {
    override val showAddButton = false

    override suspend fun loadItems(query: String): List<CardItem> {
        // An error status fails the load and a null body yields an empty list. The query is passed
        // to the server instead of being filtered here.
        val resp = ApiClient.get().getProfiles(query)
        if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code()}")
        val profiles = resp.body() ?: return emptyList()
        return profiles.map {
            // Each part is appended only when it has a value, and trim drops the edge spaces, so a
            // profile with only a trip count loses the leading two spaces.
            val info = buildString {
                if (it.age.isNotEmpty()) append(Tr.t("${it.age} سنة  "))
                if (it.bloodType.isNotEmpty()) append("🩸${it.bloodType}  ")
                if (it.idNumber.isNotEmpty()) append(it.idNumber)
                if (it.tripsCount > 0) append(Tr.t("  •  ${it.tripsCount} رحلة"))
            }.trim()
            // Any gender value other than "female" gets the male icon; the badge appears only when
            // allergies is non-empty and is not the placeholder لا يوجد.
            CardItem(it.id, if (it.gender == "female") "♀️" else "♂️", it.label, info,
                if (it.allergies.isNotEmpty() && it.allergies != "لا يوجد") Tr.t("⚠️ حساسية")
                else "", Color.parseColor("#DC2626"))
        }
    }

    override fun onItemClick(item: CardItem) {
        (activity as? MainActivity)
            ?.openProfileDetail(item.id)
    }
}
