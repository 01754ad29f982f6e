/*
 * Builds a data-entry screen for a bridge form, sends its contents to the server, and returns to
 * the previous screen on success. onCreateView inflates a layout holding a title, back and save
 * buttons, and an empty container. onViewCreated creates every input through FormHelper, groups
 * the inputs into five cards inside that container, and wires the save button. Saving checks two
 * required names, then launches a coroutine that packs all field texts into one JSON body for
 * ApiClient and reports the outcome with a toast.
 */
package com.mimetia.sos.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Holds no fields. Every input is a local in onViewCreated that the save listener reaches through
 * closure capture, so the inputs live only as long as this view hierarchy.
 */
class BridgeFormFragment : Fragment() {
    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text = Tr.t("🌉 نموذج جسر جديد")
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        // Cards are appended to this container in the order they are added below, which fixes
        // their on-screen order.
        val c = view.findViewById<LinearLayout>(R.id.formContainer)
        // Formatted once and used as the starting text for both date fields. The pattern pads
        // month and day to two digits, so the fifth day of the third month shows as 03-05.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        // The spinner shows the labels after Tr.t. The save listener maps the chosen position back
        // to the raw labels in the same order, so both lists must keep matching entries at
        // matching positions.
        val dropFormType = FormHelper.spinner(requireContext(), listOf(Tr.t("إدخال"), Tr.t("إخراج")))
        // The third argument is the starting text. Only the two date fields get a non-empty one;
        // the fields below all start empty.
        val etFormDate = FormHelper.field(requireContext(), Tr.t("تاريخ النموذج"), today)
        val etEntryExitDate = FormHelper.field(requireContext(), Tr.t("تاريخ الدخول/الخروج"), today)

        // Labels ending in an asterisk mark the two fields that the save listener requires.
        val etDriverName = FormHelper.field(requireContext(), Tr.t("اسم السائق *"), "")
        val etDriverId = FormHelper.field(requireContext(), Tr.t("رقم هوية السائق"), "")
        val etDriverAddress = FormHelper.field(requireContext(), Tr.t("عنوان السائق"), "")
        val etCarNumber = FormHelper.field(requireContext(), Tr.t("رقم السيارة"), "")
        val etCarType = FormHelper.field(requireContext(), Tr.t("نوع السيارة"), "")

        val etPatientName = FormHelper.field(requireContext(), Tr.t("اسم المريض *"), "")
        val etPatientId = FormHelper.field(requireContext(), Tr.t("رقم هوية المريض"), "")
        val etPatientAddress = FormHelper.field(requireContext(), Tr.t("عنوان المريض"), "")
        val etPatientAge = FormHelper.field(requireContext(), Tr.t("عمر المريض"), "")
        val etPatientDisease = FormHelper.field(requireContext(), Tr.t("المرض/الحالة"), "")

        val etMed1Name = FormHelper.field(requireContext(), Tr.t("طبيب/مسعف 1 - الاسم"), "")
        val etMed1Id = FormHelper.field(requireContext(), Tr.t("طبيب/مسعف 1 - الهوية"), "")
        val etMed2Name = FormHelper.field(requireContext(), Tr.t("طبيب/مسعف 2 - الاسم"), "")
        val etMed2Id = FormHelper.field(requireContext(), Tr.t("طبيب/مسعف 2 - الهوية"), "")

        val etComp1Name = FormHelper.field(requireContext(), Tr.t("مرافق 1 - الاسم"), "")
        val etComp1Id = FormHelper.field(requireContext(), Tr.t("مرافق 1 - الهوية"), "")
        val etComp1Relation = FormHelper.field(requireContext(), Tr.t("مرافق 1 - صلة القرابة"), "")
        val etComp2Name = FormHelper.field(requireContext(), Tr.t("مرافق 2 - الاسم"), "")
        val etComp2Id = FormHelper.field(requireContext(), Tr.t("مرافق 2 - الهوية"), "")
        val etComp2Relation = FormHelper.field(requireContext(), Tr.t("مرافق 2 - صلة القرابة"), "")

        // Each card's block runs with the card as receiver, so these addView calls fill the card
        // rather than the outer container.
        c.addView(FormHelper.card(requireContext(), Tr.t("📋 معلومات النموذج")) {
            addView(FormHelper.section(requireContext(), Tr.t("النوع"))); addView(dropFormType)
            addView(etFormDate); addView(etEntryExitDate)
        })

        c.addView(FormHelper.card(requireContext(), Tr.t("🚗 بيانات السائق")) {
            addView(etDriverName); addView(etDriverId); addView(etDriverAddress)
            addView(etCarNumber); addView(etCarType)
        })

        c.addView(FormHelper.card(requireContext(), Tr.t("🤒 بيانات المريض")) {
            addView(etPatientName); addView(etPatientId); addView(etPatientAddress)
            addView(etPatientAge); addView(etPatientDisease)
        })

        c.addView(FormHelper.card(requireContext(), Tr.t("👨‍⚕️ الطاقم الطبي")) {
            addView(etMed1Name); addView(etMed1Id)
            addView(etMed2Name); addView(etMed2Id)
        })

        c.addView(FormHelper.card(requireContext(), Tr.t("👫 المرافقون")) {
            addView(etComp1Name); addView(etComp1Id); addView(etComp1Relation)
            addView(etComp2Name); addView(etComp2Id); addView(etComp2Relation)
        })

        view.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener {
            // Only zero-length text is rejected, so a name made only of spaces passes. Both checks
            // run before any network work, and the listener returns right after the toast.
            if (etDriverName.text.isEmpty() || etPatientName.text.isEmpty()) {
                Toast.makeText(requireContext(), Tr.t("أدخل بيانات السائق والمريض"), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            // The coroutine runs in the view's lifecycle scope, so it is cancelled when the view
            // is destroyed, even mid-request.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // Any exception other than cancellation from getting the client, building the
                    // body or making the request lands in the catch below. The catch shows the
                    // message in a toast and leaves the form on screen with its entries kept.
                    val api = ApiClient.get()
                    // The server expects the untranslated type labels
                    val typeVal = listOf("إدخال", "إخراج")[dropFormType.selectedItemPosition]
                    // Every value is read as a string, including age, so empty optional fields are
                    // passed to ApiClient.json as empty strings. Only the keys tie each value to
                    // its server field.
                    api.createBridgeForm(ApiClient.json(
                        "form_date" to etFormDate.text.toString(),
                        "form_type" to typeVal,
                        "entry_exit_date" to etEntryExitDate.text.toString(),
                        "driver_name" to etDriverName.text.toString(),
                        "driver_id" to etDriverId.text.toString(),
                        "driver_address" to etDriverAddress.text.toString(),
                        "car_number" to etCarNumber.text.toString(),
                        "car_type" to etCarType.text.toString(),
                        "patient_name" to etPatientName.text.toString(),
                        "patient_id" to etPatientId.text.toString(),
                        "patient_address" to etPatientAddress.text.toString(),
                        "patient_age" to etPatientAge.text.toString(),
                        "patient_disease" to etPatientDisease.text.toString(),
                        "med1_name" to etMed1Name.text.toString(),
                        "med1_id" to etMed1Id.text.toString(),
                        "med2_name" to etMed2Name.text.toString(),
                        "med2_id" to etMed2Id.text.toString(),
                        "comp1_name" to etComp1Name.text.toString(),
                        "comp1_id" to etComp1Id.text.toString(),
                        "comp1_relation" to etComp1Relation.text.toString(),
                        "comp2_name" to etComp2Name.text.toString(),
                        "comp2_id" to etComp2Id.text.toString(),
                        "comp2_relation" to etComp2Relation.text.toString()
                    ))
                    // Reached only when createBridgeForm returns without throwing.
                    Toast.makeText(requireContext(), Tr.t("✅ تم الحفظ"), Toast.LENGTH_SHORT).show()
                    // Pops this form off the back stack so the user lands on the screen that
                    // opened it.
                    parentFragmentManager.popBackStack()
                } catch (e: CancellationException) { throw e } catch (e: Exception) { Toast.makeText(requireContext(), Tr.t("خطأ: " + e.message), Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
