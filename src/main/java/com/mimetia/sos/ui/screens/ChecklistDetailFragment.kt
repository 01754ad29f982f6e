/*
 * Shows one checklist read-only: it takes the checklist id from the fragment arguments, fetches
 * the detail from the API when the view is created, and fills the shared form layout with cards.
 * It builds an info card, a status card that compares some quantities against fixed minimums, and
 * one two-column tick grid per section through buildCheckSection. Admins also get a delete button
 * that asks for confirmation and then leaves the screen. Any exception during loading hides the
 * spinner and shows the message in place of the cards.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.ChecklistDetail
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

/**
 * The fragment keeps only the id between callbacks; everything else is rebuilt from the API each
 * time the view is created.
 */
class ChecklistDetailFragment : Fragment() {

    companion object {
        /**
         * Create the fragment through this factory so onCreate can read the id back under the same
         * "id" key.
         */
        fun newInstance(id: Int) = ChecklistDetailFragment().apply {
            arguments = Bundle().apply { putInt("id", id) }
        }
    }

    /**
     * Stays 0 when the fragment has no arguments, and 0 is then sent to the API as the checklist
     * id.
     */
    private var clId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clId = arguments?.getInt("id") ?: 0
    }

    /**
     * Reuses the generic form layout; the title, back button, save button, spinner and container
     * are looked up by id in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text = "✅ Check List"
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        // The screen is read-only, so the form's save button is hidden.
        view.findViewById<MaterialButton>(R.id.btnSave).visibility = View.GONE

        val container = view.findViewById<LinearLayout>(R.id.formContainer)
        view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.VISIBLE

        // Tied to the view lifecycle, so the load is cancelled if the view is destroyed before the
        // calls finish.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null body is reported through the failure path below, with no cards added.
                val detailResp = ApiClient.get().getChecklistDetail(clId)
                val cl = detailResp.body() ?: throw Exception("HTTP ${detailResp.code()}")
                val settings = ApiClient.get().getSettings().body()
                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE

                // Only a true isAdmin counts; a missing user or a null flag both give false and
                // hide the delete button.
                val isAdmin = SessionManager(requireContext()).user?.isAdmin == true

                // Info card
                container.addView(FormHelper.card(requireContext(), Tr.t("📋 معلومات الكشف")) {
                    addView(FormHelper.infoRow(requireContext(), Tr.t("رقم السيارة"), cl.carNumber ?: "-"))
                    addView(FormHelper.infoRow(requireContext(), Tr.t("المسعف"), cl.paramedicName ?: "-"))
                    addView(FormHelper.infoRow(requireContext(), Tr.t("المشرف"), cl.supervisorName ?: "-"))
                    addView(FormHelper.infoRow(requireContext(), Tr.t("النوع"), Tr.t(if (cl.carType == "icu") "عناية مكثفة ICU" else "عادي")))
                    addView(FormHelper.infoRow(requireContext(), Tr.t("الوردية"), cl.shift ?: "-"))
                    // Without checkDate, the first ten characters of createdAt are shown; a
                    // shorter string is shown whole.
                    addView(FormHelper.infoRow(requireContext(), Tr.t("التاريخ"), cl.checkDate ?: cl.createdAt.take(10)))
                    // Remarks get a row only when they are non-null and non-empty.
                    if (!cl.remarks.isNullOrEmpty()) addView(FormHelper.infoRow(requireContext(), Tr.t("ملاحظات"), cl.remarks))
                })

                // Missing items check
                val medicalFields = mapOf("o2_m" to 1, "o2_s" to 1, "ambo_bag" to 2, "neck_collars" to 3,
                    "long_spinal" to 1, "short_spinal" to 1, "defibrillator" to 1,
                    "pulse_oximeter" to 1, "stethoscope" to 2, "gluco_meter" to 1,
                    "field_bandage" to 5, "iv_cannula" to 5, "normal_saline" to 5,
                    "tourniquet" to 3, "gauze_pad" to 2)
                // A missing quantities map is treated like an empty one, so every required item
                // then counts as 0 and is listed as missing.
                val qtys = cl.quantities ?: emptyMap()
                // An item is missing when its "actual" value is below the minimum; a value that is
                // absent or not a number counts as 0. For example, ambo_bag with actual 1 against a
                // minimum of 2 is kept.
                val missing = medicalFields.filter { (key, req) ->
                    val actual = (qtys[key]?.get("actual") as? Number)?.toInt() ?: 0
                    actual < req
                }
                // With nothing below its minimum, a single green confirmation line replaces the
                // shortage list.
                if (missing.isEmpty()) {
                    container.addView(FormHelper.card(requireContext(), Tr.t("✅ حالة المعدات")) {
                        addView(TextView(requireContext()).apply {
                            text = Tr.t("جميع المعدات مكتملة ✅")
                            textSize = 13f; setTextColor(Color.parseColor("#15803D"))
                            typeface = Typeface.DEFAULT_BOLD; gravity = android.view.Gravity.CENTER
                            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0,8,0,8) }
                        })
                    })
                } else {
                    // The card title includes the number of short items, and each row shows
                    // "actual / minimum".
                    container.addView(FormHelper.card(requireContext(), Tr.t("⚠️ النواقص (${missing.size} عنصر)")) {
                        missing.forEach { (key, minQty) ->
                            val actual = (qtys[key]?.get("actual") as? Number)?.toInt() ?: 0
                            // The label comes from the key itself: "ambo_bag" becomes "Ambo bag",
                            // so the row reads "Ambo bag" with "1 / 2".
                            addView(FormHelper.infoRow(requireContext(), key.replace("_", " ").replaceFirstChar { it.uppercase() }, "$actual / $minQty"))
                        }
                    })
                }

                // Check item sections
                buildCheckSection(container, FormHelper, Tr.t("🚗 شكل السيارة"), listOf("body" to Tr.t("الهيكل"),"paint" to Tr.t("الطلاء"),"mirror" to Tr.t("المرايا"),"tires" to Tr.t("الإطارات"),"windows" to Tr.t("الزجاج"),"clean" to Tr.t("النظافة")), cl)
                // Each call appends its own card, so the sections appear in the order of these
                // calls.
                buildCheckSection(container, FormHelper, Tr.t("⚡ الكهرباء"), listOf("lights" to Tr.t("الأضواء"),"wiper" to Tr.t("المسّاحة"),"emergency" to Tr.t("إضاءة الطوارئ"),"horn" to Tr.t("البوق"),"radio" to Tr.t("الراديو"),"siren" to Tr.t("الصفارة")), cl)
                buildCheckSection(container, FormHelper, Tr.t("🔧 المحرك"), listOf("radiator" to Tr.t("الرادياتير"),"battery" to Tr.t("البطارية"),"break_fluid" to Tr.t("سائل الفرامل"),"oil_level" to Tr.t("مستوى الزيت"),"tow_rope" to Tr.t("حبل السحب"),"cables" to Tr.t("الكابلات")), cl)
                buildCheckSection(container, FormHelper, Tr.t("🚙 معدات السيارة"), listOf("er_triangular" to "ER Triangular","fire_extinguisher" to "Fire Extinguisher","jack" to "Jack","spot_light" to "Spot Light","license_papers" to "License Papers","case_forms" to "Case Forms"), cl)
                buildCheckSection(container, FormHelper, Tr.t("🏥 المعدات الطبية - يسار"), listOf("o2_m" to "O2 Cylinder (M)","o2_s" to "O2 Cylinder (S)","electric_suction" to "Electric Suction","manual_suction" to "Manual Suction","ambo_bag" to "Ambo Bag","jump_kit" to "Jump Kit","pocket_mask" to "Pocket Mask","neck_collars" to "Neck Collars","resuscitation_kit" to "Resuscitation Kit","long_spinal" to "Long Spinal Board","short_spinal" to "Short Spinal Board","scoop_stretcher" to "Scoop Stretcher","air_splints" to "Air Splints","ferno_stretcher" to "Ferno Stretcher","foldable_stretcher" to "Foldable Stretcher","wheel_chair" to "Wheel Chair","stethoscope" to "Stethoscope","clothes_scissor" to "Clothes Scissor","electronic_sphyg" to "Electronic Sphygmomanometer","manual_sphyg" to "Manual Sphygmomanometer","laryngoscope" to "Laryngoscope","gluco_meter" to "Gluco Meter","pulse_oximeter" to "Pulse Oximeter","ventilator" to "Ventilator","defibrillator" to "Defibrillator","sharp_container" to "Sharp Container"), cl)
                buildCheckSection(container, FormHelper, Tr.t("🏥 المعدات الطبية - يمين"), listOf("gauze_pad" to "Gauze Pad","field_bandage" to "Field Bandage","et_tube" to "E.T. Tube","micro_dropper" to "Micro Dropper","arteries" to Tr.t("شرايين"),"blankets" to Tr.t("بطانيات"),"pillows" to Tr.t("مخدات"),"o2_face_mask" to "O2 Face Mask","o2_nasal_cannula" to "O2 Nasal Cannula","oral_airway" to "Oral Airway","metal_splints" to "Metal Splints","kidney_receiver" to "Kidney Receiver","urinal_bottle" to "Urinal Bottle","plasters_roll" to "Plasters Roll","iv_cannula" to "IV Cannula","triangular_bandage" to "Triangular Bandage","normal_saline" to "Normal Saline 0.9%","dextrose" to "Dextrose 5%","ringer_lactate" to "Ringer Lactate","non_sterile_gloves" to "Non Sterile Gloves","crep_bandage" to "Crep Bandage","tourniquet" to "Tourniquet","delivery_kit" to "Delivery Kit","quick_cold" to "Quick Cold","syringes" to "Syringes","iv_tube" to "IV Tube"), cl)
                buildCheckSection(container, FormHelper, Tr.t("🛡️ معدات الحماية"), listOf("ceramic_plates" to "Ceramic Plates ×2","kevlar_sheet" to "Kevlar Sheet ×2"), cl)

                // Delete button (admin only)
                if (isAdmin) {
                    // Added after all sections, so the button sits at the bottom of the container.
                    container.addView(
                        MaterialButton(requireContext()).apply {
                            text = Tr.t("🗑️ حذف الكشف")
                            textSize = 13f
                            setTextColor(Color.WHITE)
                            setBackgroundColor(Color.parseColor("#DC2626"))
                            cornerRadius = 28
                            // Full width, and a fixed height of 130 pixels.
                            layoutParams = LinearLayout.LayoutParams(-1, 130)
                                .apply { setMargins(0, 16, 0, 0) }
                            setOnClickListener {
                                AlertDialog.Builder(requireContext())
                                    .setTitle(Tr.t("حذف الكشف"))
                                    .setMessage(Tr.t("هل تريد حذف هذا الكشف؟"))
                                    .setPositiveButton(Tr.t("حذف")) { _, _ ->
                                        viewLifecycleOwner.lifecycleScope.launch {
                                            try {
                                                // Runs only after the user confirms in the dialog;
                                                // choosing cancel just closes it.
                                                ApiClient.get().deleteChecklist(clId)
                                                Toast.makeText(requireContext(), Tr.t("✅ تم الحذف"), Toast.LENGTH_SHORT).show()
                                                // Leaves the screen once the delete call returns
                                                // without throwing; a thrown exception keeps the
                                                // user here and shows its message in a toast.
                                                parentFragmentManager.popBackStack()
                                            } catch (e: Exception) {
                                                if (e is kotlinx.coroutines.CancellationException) throw e
                                                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                    .setNegativeButton(Tr.t("إلغاء"), null)
                                    .show()
                            }
                        }
                    )
                }

            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // The failure path hides the spinner itself, because the try block can throw
                // before reaching its own hide call.
                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                container.addView(FormHelper.section(requireContext(), Tr.t("خطأ: ${e.message}")))
            }
        }
    }

    /**
     * Builds one card for a section. Each (key, label) pair is looked up on the checklist with
     * getField, and the item shows a tick or an empty box. Items that are not ticked get a grey
     * label.
     */
    private fun buildCheckSection(container: LinearLayout, helper: FormHelper, title: String,
                                  items: List<Pair<String, String>>, cl: ChecklistDetail) {
        container.addView(helper.card(requireContext(), title) {
            // 2-column grid
            val grid = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1,-2) }
            val col1 = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0,-2,1f) }
            val col2 = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0,-2,1f) }
            // Items alternate between the two columns by index. With 26 items each column gets 13;
            // with an odd count the left column gets the extra one.
            items.forEachIndexed { i, (key, label) ->
                val ok = cl.getField(key)
                val item = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(0,6,8,6)
                }
                item.addView(TextView(requireContext()).apply {
                    text = if(ok) "✅" else "⬜"; textSize = 14f
                    setPadding(0,0,8,0)
                })
                item.addView(TextView(requireContext()).apply {
                    text = label; textSize = 12f
                    setTextColor(Color.parseColor(if(ok) "#111827" else "#94A3B8"))
                })
                // Index 0, 2, 4 go left and 1, 3, 5 go right, so the grid reads across each row.
                if (i%2==0) col1.addView(item) else col2.addView(item)
            }
            // Both columns use width 0 with weight 1, so they split the card width equally.
            grid.addView(col1); grid.addView(col2)
            addView(grid)
        })
    }
}
