/*
 * Builds a one-line dropdown adapter over a fixed list of strings. Its filter hands back that same
 * list for any typed text.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

// Filter that always returns every item, ignoring the typed text
class NoFilterAdapter(ctx: Context, private val items: List<String>) :
    ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, items) {
    override fun getFilter() = object : Filter() {
        override fun performFiltering(c: CharSequence?) = FilterResults().apply {
            values = items; count = items.size
        }
        // This only redraws the views and never swaps the adapter's list, so the dropdown keeps
        // showing the list given to the constructor.
        override fun publishResults(c: CharSequence?, r: FilterResults?) = notifyDataSetChanged()
    }
}
