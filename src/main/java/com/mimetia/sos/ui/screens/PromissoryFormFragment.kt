/*
 * Shows a form for creating a promissory note for one patient and posts it to the server. The
 * patient id arrives in the fragment arguments under "pid", set by newInstance and read in
 * onCreate before any view exists. onViewCreated builds the input fields, groups them into four
 * cards and, for a positive id, fills some of them from two server calls. The Save button hands
 * those same field objects to onSaveClicked, which reads their text, sends one JSON request and
 * closes the screen when the request succeeds.
 */
package com.mimetia.sos.ui.screens

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import kotlinx.coroutines.launch

class PromissoryFormFragment : Fragment() {
    /**
     * Stays 0 when no "pid" argument is present, and 0 turns off auto-fill while still being sent
     * as patient_id on save.
     */
    private var patientId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        patientId = arguments?.getInt("pid") ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): android.view.View? {
        return inflater.inflate(R.layout.fragment_form, container, false)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text = Tr.t("📝 كمبيالة جديدة")
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        val formContainer = view.findViewById<LinearLayout>(R.id.formContainer)
        // Pre-fills the date field with today in year-month-day order; the user can still edit it
        // before saving.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        val etInvoiceNum = FormHelper.field(requireContext(), Tr.t("رقم الوصل"), "")
        val etReportNum = FormHelper.field(requireContext(), Tr.t("تقرير رقم"), "")
        val etCarNum = FormHelper.field(requireContext(), Tr.t("رقم السيارة"), "")
        val etDate = FormHelper.field(requireContext(), Tr.t("التاريخ"), today)
        val etAmount = FormHelper.field(requireContext(), Tr.t("المبلغ ₪"), "", InputType.TYPE_CLASS_NUMBER)
        val etFrom = FormHelper.field(requireContext(), Tr.t("النقل من"), "")
        val etTo = FormHelper.field(requireContext(), Tr.t("إلى"), "")
        val etPName = FormHelper.field(requireContext(), Tr.t("اسم المريض"), "")
        val etPId = FormHelper.field(requireContext(), Tr.t("رقم هوية المريض"), "")
        val etPPhone = FormHelper.field(requireContext(), Tr.t("هاتف المريض"), "")
        val etPAddress = FormHelper.field(requireContext(), Tr.t("عنوان المريض"), "")
        val etGName = FormHelper.field(requireContext(), Tr.t("اسم الكفيل"), "")
        val etGId = FormHelper.field(requireContext(), Tr.t("رقم هوية الكفيل"), "")
        val etGPhone = FormHelper.field(requireContext(), Tr.t("هاتف الكفيل"), "")
        val etGAddress = FormHelper.field(requireContext(), Tr.t("عنوان الكفيل"), "")

        // Auto-fill from patient data
        if (patientId > 0) {
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val info = ApiClient.get().getPatientInfo(patientId).body()
                    info?.let {
                        etInvoiceNum.setText(it.receiptNumber)
                        etReportNum.setText(it.reportNumber)
                        // Truncates the price to a whole number, so 150.75 is shown as "150".
                        etAmount.setText(it.price.toInt().toString())
                        etFrom.setText(it.fromCity)
                        etTo.setText(it.toCity)
                        etPPhone.setText(it.phone)
                        etPAddress.setText(it.address)
                    }
                    // Only the patient's full name is taken from this second call; the ID number,
                    // car number and guarantor fields are never auto-filled.
                    val patient = ApiClient.get().getPatient(patientId).body()
                    patient?.let { etPName.setText(it.fullName) }
                } catch (_: Exception) {}
            }
        }

        // Cards are added in this order, which is the order they appear on screen.
        formContainer.addView(FormHelper.card(requireContext(), Tr.t("📋 بيانات الكمبيالة")) {
            addView(etInvoiceNum)
            addView(etReportNum)
            addView(etCarNum)
            addView(etDate)
        })

        formContainer.addView(FormHelper.card(requireContext(), Tr.t("💰 المبلغ والمسار")) {
            addView(etAmount)
            addView(etFrom)
            addView(etTo)
        })

        formContainer.addView(FormHelper.card(requireContext(), Tr.t("👤 بيانات المريض")) {
            addView(etPName)
            addView(etPId)
            addView(etPPhone)
            addView(etPAddress)
        })

        formContainer.addView(FormHelper.card(requireContext(), Tr.t("🤝 بيانات الكفيل")) {
            addView(etGName)
            addView(etGId)
            addView(etGPhone)
            addView(etGAddress)
        })

        // The fields are local to onViewCreated, so they are passed explicitly to the save handler
        // rather than kept as properties.
        view.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener {
            onSaveClicked(etInvoiceNum, etReportNum, etCarNum, etDate, etAmount,
                etFrom, etTo, etPName, etPId, etPPhone, etPAddress, etGName, etGId, etGPhone, etGAddress)
        }
    }

    private fun onSaveClicked(etInvoiceNum: EditText, etReportNum: EditText,
                              etCarNum: EditText, etDate: EditText, etAmount: EditText,
                              etFrom: EditText, etTo: EditText, etPName: EditText,
                              etPId: EditText, etPPhone: EditText, etPAddress: EditText,
                              etGName: EditText, etGId: EditText, etGPhone: EditText,
                              etGAddress: EditText) {
        // Each tap launches a new request; nothing here blocks repeated taps while a request is in
        // flight.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().createPromissory(ApiClient.json(
                    "patient_id" to patientId,
                    "invoice_number" to etInvoiceNum.text.toString(),
                    "report_number" to etReportNum.text.toString(),
                    "car_number" to etCarNum.text.toString(),
                    "service_date" to etDate.text.toString(),
                    "amount" to (etAmount.text.toString().toDoubleOrNull() ?: 0.0),
                    "transport_from" to etFrom.text.toString(),
                    "transport_to" to etTo.text.toString(),
                    "p_name" to etPName.text.toString(),
                    "p_id_number" to etPId.text.toString(),
                    "p_phone" to etPPhone.text.toString(),
                    "p_address" to etPAddress.text.toString(),
                    "g_name" to etGName.text.toString(),
                    "g_id_number" to etGId.text.toString(),
                    "g_phone" to etGPhone.text.toString(),
                    "g_address" to etGAddress.text.toString()
                ))
                // Only a successful HTTP status shows the confirmation and returns to the previous
                // screen; any other status leaves the form open with no message.
                if (resp.isSuccessful) {
                    Toast.makeText(requireContext(), Tr.t("✅ تم إنشاء الكمبيالة"), Toast.LENGTH_SHORT).show()
                    parentFragmentManager.popBackStack()
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Network and parsing exceptions are shown to the user with their message, and the
                // form stays open so it can be retried.
                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Stores pid in the arguments bundle so that onCreate can read it again after the fragment
         * is recreated.
         */
        fun newInstance(pid: Int): PromissoryFormFragment {
            val f = PromissoryFormFragment()
            f.arguments = Bundle().apply { putInt("pid", pid) }
            return f
        }
    }
}
