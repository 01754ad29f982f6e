/*
 * Supplies ranked drug suggestions for an autocomplete field from a JSON asset. load() parses the
 * asset once into a process-wide cache and splits each entry's normalized English and Arabic names
 * into search words. The filter normalizes the query the same way and matches it against word
 * prefixes. It then publishes up to 15 results into `shown`, which backs getCount, getItem and
 * getView in place of ArrayAdapter's own list. Picking a suggestion inserts the English name.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import org.json.JSONArray

/**
 * Ranked Arabic+English drug autocomplete:
 *  - matches from the START of any word
 *  - strips Arabic harakat & normalizes alif/hamza forms so you can type normally
 *  - shows both names and the group
 */
class MedicationsAdapter(ctx: Context) :
    ArrayAdapter<MedicationsAdapter.Med>(ctx, android.R.layout.simple_dropdown_item_1line) {

    /**
     * words holds the normalized tokens of both names, and toString gives the English name.
     */
    data class Med(val en: String, val ar: String, val group: String, val words: List<String>) {
        override fun toString() = en
    }

    private val all: List<Med> = load(ctx)
    private val shown = mutableListOf<Med>()

    /**
     * Counts and items come only from `shown`, so the base adapter's internal list stays empty.
     */
    override fun getCount() = shown.size
    override fun getItem(position: Int) = shown[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base view supplies the layout, and its text is then replaced with both names and the
        // group.
        val v = super.getView(position, convertView, parent) as TextView
        val m = shown[position]
        v.text = "💊 ${m.en} — ${m.ar}  ·  ${m.group}"
        v.textSize = 13f
        v.textDirection = if (Tr.isEn) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
        return v
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val q = norm(constraint?.toString().orEmpty())
            // Queries shorter than 2 characters after normalization return nothing. Results are
            // ranked by the index of the first word that matches, so a hit on "para" at word 0
            // sorts before a hit at word 2. sortedBy is stable, so ties keep asset order.
            val results = if (q.length < 2) emptyList()
            else all.filter { m -> m.words.any { it.startsWith(q) } }
                    .sortedBy { m -> m.words.indexOfFirst { it.startsWith(q) } }
                    .take(15)
            return FilterResults().apply { values = results; count = results.size }
        }

        override fun publishResults(constraint: CharSequence?, result: FilterResults?) {
            shown.clear()
            @Suppress("UNCHECKED_CAST")
            (result?.values as? List<Med>)?.let { shown.addAll(it) }
            // An empty result invalidates the data set instead of reporting a change.
            if (shown.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?) =
            (resultValue as? Med)?.en ?: ""
    }

    companion object {
        /**
         * The cache is shared by all adapters. A failed load caches the empty list, so the asset
         * is not read again.
         */
        private var cache: List<Med>? = null

        /** Normalize Arabic for matching: drop harakat/tatweel, unify alif, teh marbuta and alef maksura. */
        fun norm(t: String): String = t.lowercase()
            .replace("[أإآٱ]".toRegex(), "ا")
            .replace('ة', 'ه')
            .replace('ى', 'ي')
            .replace("[\\u064B-\\u0652\\u0640]".toRegex(), "")   // tashkeel + tatweel
            .trim()

        fun load(ctx: Context): List<Med> {
            cache?.let { return it }
            return try {
                val json = ctx.assets.open("medications.json")
                    .bufferedReader().use { it.readText() }
                val arr = JSONArray(json)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    val en = o.getString("en")
                    val ar = o.getString("ar")
                    // A missing "g" field gives an empty group.
                    val group = o.optString("g")
                    // Names are split on whitespace, slashes, parentheses and hyphens, so
                    // "Co-Amoxiclav (Augmentin)" yields "co", "amoxiclav" and "augmentin".
                    val words = (norm(en) + " " + norm(ar)).split("[\\s/()\\-]+".toRegex())
                        .filter { it.isNotEmpty() }
                    Med(en, ar, group, words)
                }
            } catch (e: Exception) {
                // Any read or parse error leaves the adapter with no suggestions.
                emptyList()
            }.also { cache = it }
        }
    }
}
