/*
 * Builds an add-or-edit form for a vehicle inside fragment_form. The id argument picks the mode,
 * and in edit mode the existing values are fetched into the fields. Save sends the fields as JSON
 * to create or update the vehicle, then returns to the previous screen. The field views exist
 * before the async load starts, so the load coroutine can fill them whenever it finishes.
 */
package com.mimetia.sos.ui.screens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

class VehicleFormFragment : Fragment() {
    /**
     * Zero means a new vehicle; a positive id means editing that vehicle.
     */
    private var vehicleId = 0

    companion object {
        /**
         * Keeps the id in arguments so it survives re-creation; the default 0 opens the create
         * form.
         */
        fun newInstance(id: Int = 0) = VehicleFormFragment().apply {
            arguments = android.os.Bundle().apply { putInt("id", id) }
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        vehicleId = arguments?.getInt("id") ?: 0
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: android.os.Bundle?): View =
        i.inflate(R.layout.fragment_form, c, false)

    override fun onViewCreated(view: View, s: android.os.Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text =
            Tr.t(if (vehicleId > 0) "تعديل سيارة" else "سيارة جديدة")

        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnBack)
            .setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        val container = view.findViewById<LinearLayout>(R.id.formContainer)

        val etNumber = FormHelper.field(requireContext(), Tr.t("رقم السيارة *"), "")
        val spType   = FormHelper.spinner(requireContext(), listOf(Tr.t("عادي"), "ICU"))
        val etCity   = FormHelper.field(requireContext(), Tr.t("المدينة/الفرع"), "")
        val etModel  = FormHelper.field(requireContext(), Tr.t("النوع/الموديل"), "")

        // Edit mode only: downloads the full vehicle list and picks the entry with the matching
        // id. No match, or any exception, leaves the fields empty. It runs in the view's lifecycle
        // scope, so it is cancelled if the view is destroyed.
        if (vehicleId > 0) viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getVehicles()
                val veh = resp.body()?.find { it.id == vehicleId }
                veh?.let { etNumber.setText(it.number); etCity.setText(it.city); etModel.setText(it.model)
                    spType.setSelection(if (it.vehicleType == "icu") 1 else 0) }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
            }
        }

        container.addView(FormHelper.card(requireContext(), Tr.t("🚑 بيانات السيارة")) {
            addView(etNumber)
            addView(FormHelper.section(requireContext(), Tr.t("النوع")))
            addView(spType)
            addView(etCity)
            addView(etModel)
        })

        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnSave)
            .setOnClickListener {
                // The number is the only required field, and saving is refused while it is empty.
                if (etNumber.text.isEmpty()) {
                    Toast.makeText(requireContext(), Tr.t("أدخل رقم السيارة"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // The spinner's display text is mapped to the API value: "ICU" sends icu,
                        // and any other choice sends normal.
                        val body = ApiClient.json(
                            "number" to etNumber.text.toString(),
                            "vehicle_type" to (if (spType.selectedItem == "ICU") "icu" else "normal"),
                            "city" to etCity.text.toString(),
                            "model" to etModel.text.toString()
                        )
                        // The same id test that picked the title decides between update and
                        // create.
                        val resp = if (vehicleId > 0) ApiClient.get().updateVehicle(vehicleId, body)
                        else ApiClient.get().createVehicle(body)
                        if (!resp.isSuccessful) {
                            Toast.makeText(requireContext(), Tr.t("خطأ: ${resp.code()}"), Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        Toast.makeText(requireContext(), Tr.t("✅ تم"), Toast.LENGTH_SHORT).show()
                        parentFragmentManager.popBackStack()
                    } catch (e: Exception) {
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        // Any exception while building or sending the request is shown as a toast,
                        // and the form stays open.
                        Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
    }
}
