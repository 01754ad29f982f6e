/*
 * Builds the form for a new vehicle checklist: a first card of basic fields, then one card per
 * category of checkboxes whose keys double as JSON property names. While the view is shown, a
 * coroutine fetches vehicles and, if any usable ones come back, swaps the free-text car field for
 * a spinner by writing the captured locals vehicleList and spCar. Picking a vehicle in that
 * spinner also sets the car-type spinner. Save takes the car number from the spinner when one
 * exists, otherwise from the text field. It posts the basic fields plus one boolean per checkbox,
 * then pops the back stack on success or shows the error message.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Vehicle
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChecklistFormFragment : Fragment() {

    /**
     * Inflates without attaching to the parent; the title, back button, form container and save
     * button looked up in onViewCreated must all exist in this layout.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, b: Bundle?) =
        i.inflate(R.layout.fragment_form, c, false)

    /**
     * All form state lives in local variables captured by the listeners and the coroutine, so it
     * is rebuilt from scratch each time the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text =
            Tr.t("✅ كشف جديد")
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            // Routes the header back button through the dispatcher so it behaves like the system
            // back action.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        val container = view.findViewById<LinearLayout>(R.id.formContainer)
        // Default check date is today, formatted as year-month-day with dashes; the user may edit
        // it, and the text is sent as typed in check_date.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        // ── رقم السيارة ──────────────────────────────────────────────────
        val etCar = FormHelper.field(requireContext(), Tr.t("رقم السيارة *"), "")
        // Wrapper that lets the vehicle loader replace the car input in place without knowing its
        // position in the card; etCar stays as the fallback input when loading fails or returns
        // nothing.
        val carBox = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(etCar)
        }

        // ── متغيرات مشتركة (محجوزة قبل البطاقة الأولى) ─────────────────
        var vehicleList: List<Vehicle> = emptyList()
        // Stays null until a vehicle list loads successfully; the save handler uses null to choose
        // both the car source and the warning text.
        var spCar: Spinner? = null

        val etParamedic  = FormHelper.field(requireContext(), Tr.t("اسم المسعف"), "")
        val etSupervisor = FormHelper.field(requireContext(), Tr.t("اسم المشرف"), "")
        // The displayed letter itself is sent as the shift value.
        val spShift = FormHelper.spinner(requireContext(), listOf("A", "B", "C"))
        // Position 0 means normal and position 1 means ICU; both the vehicle listener and the save
        // handler rely on this order.
        val carTypeSpinner = FormHelper.spinner(requireContext(),
            listOf(Tr.t("عادي"), "ICU"))
        val etDate = FormHelper.field(requireContext(), Tr.t("التاريخ"), today)
        val etRemarks = FormHelper.field(requireContext(), Tr.t("ملاحظات"), "")

        // ── البطاقة الأولى: معلومات أساسية ──────────────────────────────
        container.addView(FormHelper.card(requireContext(),
            Tr.t("🚑 معلومات الكشف")) {
            addView(carBox)
            addView(etParamedic)
            addView(etSupervisor)
            addView(FormHelper.section(requireContext(), Tr.t("الوردية")))
            addView(spShift)
            addView(FormHelper.section(requireContext(), Tr.t("نوع السيارة")))
            addView(carTypeSpinner)
            addView(etDate)
            addView(etRemarks)
        })

        // ── الـ Checklists ───────────────────────────────────────────────
        val checks = mutableMapOf<String, CheckBox>()

        // Each entry pairs a card title with (key, label) items. Keys must be unique across all
        // categories because checks is keyed by them: a repeated key would show two checkboxes but
        // send only the later one.
        val categories: List<Pair<String, List<Pair<String, String>>>> = listOf(
            Tr.t("🚗 Ambulance Shape — شكل السيارة") to listOf(
                "body"     to Tr.t("Body — الهيكل"),
                "paint"    to Tr.t("Paint — الطلاء"),
                "mirror"   to Tr.t("Mirror — المرايا"),
                "tires"    to Tr.t("Tires — الإطارات"),
                "windows"  to Tr.t("Windows — الزجاج"),
                "clean"    to Tr.t("Clean In/Out — النظافة")
            ),
            Tr.t("⚡ Electricity — الكهرباء") to listOf(
                "lights"    to Tr.t("Lights — الأضواء"),
                "wiper"     to Tr.t("Wiper System — المسّاحة"),
                "emergency" to Tr.t("Emergency — إضاءة الطوارئ"),
                "horn"      to Tr.t("Horn — البوق"),
                "radio"     to Tr.t("Radio — الراديو"),
                "siren"     to Tr.t("Siren — الصفارة")
            ),
            Tr.t("🔧 Engine — المحرك") to listOf(
                "radiator"  to Tr.t("Radiator — الرادياتير"),
                "battery"   to Tr.t("Battery — البطارية"),
                "break_fluid" to Tr.t("Break Fluid — سائل الفرامل"),
                "oil_level" to Tr.t("Oil Level — مستوى الزيت"),
                "tow_rope"  to Tr.t("حبل جر"),
                "cables"    to Tr.t("كوابل")
            ),
            Tr.t("🚙 Car Equipment — معدات السيارة") to listOf(
                "er_triangular"     to "ER Triangular",
                "fire_extinguisher" to "Fire Extinguisher",
                "jack"              to "Jack",
                "spot_light"        to "Spot Light",
                "license_papers"    to "License Papers",
                "case_forms"        to "Case Forms"
            ),
            Tr.t("🏥 Medical Equipment (Left) — المعدات الطبية يسار") to listOf(
                "o2_m"              to "O2 Cylinder (M Size)",
                "o2_s"              to "O2 Cylinder (S Size)",
                "electric_suction"  to "Electric Suction",
                "manual_suction"    to "Manual Suction",
                "ambo_bag"          to "Ambo Bag (Adult/Child)",
                "jump_kit"          to "Jump Kit",
                "pocket_mask"       to "Pocket Mask",
                "neck_collars"      to "Neck Collars (S,M,L)",
                "resuscitation_kit" to "Resuscitation Kit",
                "long_spinal"       to "Long Spinal Board",
                "short_spinal"      to "Short Spinal Board",
                "scoop_stretcher"   to "Scoop Stretcher",
                "air_splints"       to "Air Splints (Arm/Leg)",
                "ferno_stretcher"   to "Ferno Bed Stretcher",
                "foldable_stretcher" to "Foldable Stretcher",
                "wheel_chair"       to "Wheel Chair",
                "stethoscope"       to "Stethoscope",
                "clothes_scissor"   to "Clothes Scissor",
                "electronic_sphyg"  to "Electronic Sphygmomanometer",
                "manual_sphyg"      to "Manual Sphygmomanometer",
                "laryngoscope"      to "Laryngoscope With Blades",
                "gluco_meter"       to "Gluco Meter",
                "pulse_oximeter"    to "Pulse Oximeter",
                "ventilator"        to "Ventilator",
                "defibrillator"     to "Defibrillator",
                "sharp_container"   to "Sharp Container"
            ),
            Tr.t("🏥 Medical Equipment (Right) — المعدات الطبية يمين") to listOf(
                "gauze_pad"         to "Gauze Pad",
                "field_bandage"     to "Field Bandage",
                "et_tube"           to "E.T. Tube",
                "micro_dropper"     to "Micro Dropper",
                "arteries"          to Tr.t("شرايين"),
                "blankets"          to Tr.t("بطانيات"),
                "pillows"           to Tr.t("مخدات"),
                "o2_face_mask"      to "O2 Face Mask",
                "o2_nasal_cannula"  to "O2 Nasal Cannula",
                "oral_airway"       to "Oral Airway",
                "metal_splints"     to "Metal Splints",
                "kidney_receiver"   to "Kidney Receiver",
                "urinal_bottle"     to "Urinal Bottle",
                "plasters_roll"     to "Plasters Roll",
                "iv_cannula"        to "IV Cannula (G14-22)",
                "triangular_bandage" to "Triangular Bandage",
                "normal_saline"     to "Normal Saline 0.9%",
                "dextrose"          to "Dextrose 5% in Water",
                "ringer_lactate"    to "Ringer Lactate",
                "non_sterile_gloves" to "Non Sterile Gloves",
                "crep_bandage"      to "Crep Bandage",
                "tourniquet"        to "Arterial Tourniquet",
                "delivery_kit"      to "Delivery Kit",
                "quick_cold"        to "Quick Cold",
                "syringes"          to "Syringes + Needles",
                "iv_tube"           to "IV Tube"
            ),
            Tr.t("🛡️ Bullet Proof Protection — معدات الحماية") to listOf(
                "ceramic_plates"    to "Ceramic Plates ×2",
                "kevlar_sheet"      to "Kevlar Sheet ×2"
            )
        )

        // One card per category, each holding a two-column grid of checkboxes.
        categories.forEach { (title, items) ->
            container.addView(FormHelper.card(requireContext(), title) {
                val row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                // Zero width with weight 1 on both columns splits the row into two equal halves.
                val left = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val right = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                // Even indices go left and odd ones go right, so items read across the rows. With
                // six items, 0, 2 and 4 sit on the left and 1, 3 and 5 on the right; an odd count
                // leaves the left column one longer.
                items.forEachIndexed { i, (key, label) ->
                    val cb = CheckBox(requireContext()).apply {
                        text = label
                        textSize = 12f
                        isChecked = false
                        setTextColor(Color.parseColor("#111827"))
                        setPadding(4, 8, 4, 8)
                    }
                    // Registers the checkbox under its key so the save handler can read every item
                    // without walking the view tree.
                    checks[key] = cb
                    if (i % 2 == 0) left.addView(cb) else right.addView(cb)
                }
                row.addView(left)
                row.addView(right)
                addView(row)
            })
        }

        // ── تحميل السيارات من API ────────────────────────────────────────
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Any exception from the request lands in the empty catch below, which leaves the
                // text field in place.
                val res = ApiClient.get().getVehicles()
                // A null body counts as empty, and inactive or numberless vehicles are dropped;
                // sorting is by the number string, not numerically.
                val loaded = (res.body() ?: emptyList())
                    .filter { it.isActive && it.number.isNotBlank() }
                    .sortedBy { it.number }

                // The coroutine can finish after the fragment is detached, so isAdded guards
                // requireContext below; an empty result keeps the text field.
                if (loaded.isNotEmpty() && isAdded) {
                    vehicleList = loaded
                    // Option 0 is a placeholder, so spinner position p maps to vehicleList[p - 1].
                    // Each label joins number, model and translated city with a dash, skipping
                    // blank parts; a vehicle with number 12, no model and a city shows as 12
                    // followed by the city.
                    val opts = listOf(Tr.t("-- اختر السيارة --")) +
                        loaded.map { v ->
                            listOfNotNull(
                                v.number,
                                v.model.takeIf { !it.isNullOrBlank() },
                                v.city?.takeIf { it.isNotBlank() }?.let { Tr.t(it) }
                            ).joinToString(" — ")
                        }

                    // أنشئ الـ Spinner المحمّل
                    val loadedSpinner = FormHelper.spinner(requireContext(), opts)
                    loadedSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                            // At the placeholder, position 0 gives index -1, getOrNull returns
                            // null, and the car type is left unchanged.
                            val sel = vehicleList.getOrNull(pos - 1) ?: return
                            // Only an exact lowercase icu type selects ICU; any other value resets
                            // to normal.
                            carTypeSpinner.setSelection(if (sel.vehicleType == "icu") 1 else 0)
                        }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }

                    // استبدل الحقل النصي داخل الـ LinearLayout الموجود
                    carBox.removeAllViews()
                    carBox.addView(FormHelper.section(requireContext(), Tr.t("رقم السيارة *")))
                    carBox.addView(loadedSpinner)
                    spCar = loadedSpinner
                }
            } catch (_: Exception) {}
        }

        // ── زر الحفظ ────────────────────────────────────────────────────
        val btnSave = view.findViewById<MaterialButton>(R.id.btnSave)
        btnSave.setOnClickListener {
            // With a spinner, the placeholder position yields null and the elvis falls back to
            // etCar's trimmed text; without a spinner, etCar is the only source.
            val rawCar = spCar?.let { sp ->
                vehicleList.getOrNull(sp.selectedItemPosition - 1)?.number
            } ?: etCar.text.toString().trim()

            // An empty car number blocks saving, and the warning text depends on whether the
            // spinner or the text field is in use.
            if (rawCar.isEmpty()) {
                Toast.makeText(requireContext(),
                    Tr.t(if (spCar != null) "⚠️ اختر السيارة"
                                 else "⚠️ أدخل رقم السيارة"),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // Only the car number is trimmed; the other text fields are sent exactly as
                    // typed, and an empty string is sent rather than omitted.
                    val body = JsonObject().apply {
                        addProperty("car_number",     rawCar)
                        addProperty("paramedic_name", etParamedic.text.toString())
                        addProperty("supervisor_name",etSupervisor.text.toString())
                        // Spinners built from non-empty lists, so selectedItem is expected to be
                        // present here.
                        addProperty("shift",          spShift.selectedItem.toString())
                        addProperty("car_type",       if (carTypeSpinner.selectedItemPosition == 1) "icu" else "normal")
                        addProperty("check_date",     etDate.text.toString())
                        addProperty("remarks",        etRemarks.text.toString())
                        // Every registered key is sent as true or false, so unchecked items appear
                        // explicitly in the payload.
                        checks.forEach { (k, cb) -> addProperty(k, cb.isChecked) }
                    }
                    // The response is not read; any call that returns without throwing leads to
                    // the success toast and leaving the screen.
                    ApiClient.get().createChecklist(body)
                    Toast.makeText(requireContext(), Tr.t("✅ تم الحفظ"), Toast.LENGTH_SHORT).show()
                    // Returns to the previous screen, discarding this form.
                    parentFragmentManager.popBackStack()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Failures keep the user on the form with every input intact, so they can
                    // retry after the toast.
                    Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
