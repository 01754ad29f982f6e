/*
 * Shows a list of CardItem as cards inflated from item_card_common and passes the tapped item to
 * onClick. onBindViewHolder sets icon, title and subtitle as given and translates the badge
 * through Tr.t. update() replaces the whole list and redraws every row.
 */
package com.mimetia.sos.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimetia.sos.R
import com.mimetia.sos.utils.Tr

class CommonAdapter(
    private var items: List<CardItem>,
    private val onClick: (CardItem) -> Unit
) : RecyclerView.Adapter<CommonAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvIcon:     TextView = v.findViewById(R.id.tvIcon)
        val tvTitle:    TextView = v.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = v.findViewById(R.id.tvSubtitle)
        val tvBadge:    TextView = v.findViewById(R.id.tvBadge)
        val badgeDefaultColors = tvBadge.textColors
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_card_common, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = items[pos]
        h.tvIcon.text     = item.icon
        h.tvTitle.text    = item.title
        h.tvSubtitle.text = item.subtitle
        // Rows are recycled, so the GONE branch is needed to keep an earlier item's badge off a
        // row that has none.
        if (item.badge.isNotEmpty()) {
            h.tvBadge.text       = Tr.t(item.badge)
            h.tvBadge.visibility = View.VISIBLE
            // A badgeColor of 0 uses the layout's default badge text color.
            if (item.badgeColor != 0) h.tvBadge.setTextColor(item.badgeColor)
            else h.tvBadge.setTextColor(h.badgeDefaultColors)
        } else {
            h.tvBadge.visibility = View.GONE
        }
        // The listener is set again on every bind, so it captures the item now shown in this row.
        h.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size

    fun update(newItems: List<CardItem>) {
        items = newItems
        // Redraws every row, with no diffing and no item animations.
        notifyDataSetChanged()
    }
}
