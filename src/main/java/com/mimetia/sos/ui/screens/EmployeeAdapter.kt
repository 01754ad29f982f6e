/*
 * Shows a list of Employee records as RecyclerView rows built from item_employee, with name, job,
 * ID number, an inactive marker and a circular photo. Each button, and the row itself, passes the
 * bound employee to a callback the caller supplies. A tap on the row and the details button both
 * call onDetails. update swaps the whole list and redraws every row.
 */
package com.mimetia.sos.ui.screens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.models.Employee

class EmployeeAdapter(
    private var items: List<Employee>,
    private val baseUrl: String,
    private val onCard: (Employee) -> Unit,
    private val onDetails: (Employee) -> Unit,
    private val onEdit: (Employee) -> Unit,
    private val onDelete: (Employee) -> Unit
) : RecyclerView.Adapter<EmployeeAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ivPhoto: ImageView = v.findViewById(R.id.ivPhoto)
        val tvInactive: TextView = v.findViewById(R.id.tvInactive)
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvJob: TextView = v.findViewById(R.id.tvJob)
        val tvId: TextView = v.findViewById(R.id.tvIdNumber)

        val btnCard: MaterialButton = v.findViewById(R.id.btnCard)
        val btnDetails: MaterialButton = v.findViewById(R.id.btnDetails)
        val btnEdit: MaterialButton = v.findViewById(R.id.btnEdit)
        val btnDelete: MaterialButton = v.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_employee, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val e = items[pos]

        // Uses the Arabic name, then the English name, then a fixed label. Only null falls
        // through, so an empty Arabic name shows as blank.
        h.tvName.text = e.nameAr ?: e.nameEn ?: "موظف"
        h.tvJob.text = e.jobAr ?: ""
        h.tvId.text = e.idNumber ?: ""
        h.tvInactive.visibility = if (e.isActive) View.GONE else View.VISIBLE

        if (!e.photo.isNullOrEmpty()) {
            Glide.with(h.ivPhoto)
                .load(baseUrl.trimEnd('/') + e.photo)
                .circleCrop()
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(h.ivPhoto)
        } else {
            // Rows with no photo get the logo, which replaces any image left from a recycled row.
            h.ivPhoto.setImageResource(R.drawable.ic_logo)
        }

        // Listeners are set again on every bind, so a recycled row reports its current employee.
        h.btnCard.setOnClickListener { onCard(e) }
        h.btnDetails.setOnClickListener { onDetails(e) }
        h.itemView.setOnClickListener { onDetails(e) }

        h.btnEdit.setOnClickListener { onEdit(e) }
        h.btnDelete.setOnClickListener { onDelete(e) }
    }

    /**
     * No per-item changes are reported, so every visible row is rebound.
     */
    fun update(newItems: List<Employee>) {
        items = newItems
        notifyDataSetChanged()
    }
}
