package com.mimetia.sos.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.PriceRule

/**
 * Local copy of the route price rules, so the new-case form can still fill a price offline.
 * refresh stores the server's list; lookup reads it back. A village trip adds 50, as the server's
 * price lookup does.
 */
object PriceCache {

    private const val PREF = "price_cache"
    private const val KEY = "rules"
    private const val VILLAGE_EXTRA = 50.0
    private val gson = Gson()

    /** Replaces the stored rules with the server's list; a failed request keeps the old copy. */
    suspend fun refresh(ctx: Context): Boolean {
        val resp = ApiClient.get().getPriceRulesList()
        val rules = resp.body()?.takeIf { resp.isSuccessful } ?: return false
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, gson.toJson(rules)).apply()
        return true
    }

    /** The stored price from one city to the other, or null when no positive price is stored. */
    fun lookup(ctx: Context, from: String, to: String, village: Boolean): Double? {
        val json = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        val rules: List<PriceRule> = try {
            gson.fromJson(json, object : TypeToken<List<PriceRule>>() {}.type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
        val price = rules.firstOrNull { it.cityFrom == from.trim() && it.cityTo == to.trim() }?.price
            ?.takeIf { it > 0 } ?: return null
        return if (village) price + VILLAGE_EXTRA else price
    }
}
