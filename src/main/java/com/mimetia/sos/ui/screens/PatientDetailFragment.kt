/*
 * Shows one patient's record, fetched by id, and lets the user edit, delete, view the invoice,
 * start a promissory form and add or remove equipment. The id arrives through the argument bundle
 * built by newInstance and is read in onCreate. onViewCreated wires the buttons and calls
 * loadPatient, which fetches the record, stores it in patient and hands it to bindPatient to fill
 * the cards. Adding or deleting equipment calls the API and then runs loadPatient again, so every
 * card must be cleared before it is refilled. Button handlers that need the record do nothing
 * until the first load has stored it.
 */
package com.mimetia.sos.ui.screens

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.SupplyHelper
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

class PatientDetailFragment : Fragment() {

    /**
     * Stays 0 when no "id" argument was supplied, because getInt falls back to 0 for a missing key
     * and a null bundle also yields 0.
     */
    private var patientId = 0
    /**
     * Null until loadPatient gets a successful response, so the edit, invoice and promissory
     * buttons are no-ops before then.
     */
    private var patient: Patient? = null

    companion object {
        fun newInstance(patientId: Int) = PatientDetailFragment().apply {
            arguments = Bundle().apply { putInt("id", patientId) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance is the only shown code that stores the "id" key, so creating the fragment
        // another way leaves patientId at 0.
        patientId = arguments?.getInt("id") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_patient_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val user = SessionManager(requireContext()).user

        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        view.findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener {
            // MainActivity is reached by a safe cast, so in any other host activity the click
            // silently does nothing.
            patient?.let { (activity as? MainActivity)?.openPatientForm(it) }
        }

        val deleteBtn = view.findViewById<MaterialButton>(R.id.btnDelete)
        // The delete button is wired only when the user has canDelete or is an admin; otherwise it
        // is hidden, and a null user (no session) also hides it.
        if (user?.canDelete == true || user?.isAdmin == true) {
            deleteBtn.setOnClickListener { confirmDelete() }
        } else {
            deleteBtn.visibility = View.GONE
        }

        view.findViewById<MaterialButton>(R.id.btnAddEquipment).setOnClickListener {
            showAddEquipmentDialog()
        }

        view.findViewById<MaterialButton>(R.id.btnViewInvoice).setOnClickListener {
            patient?.let { (activity as? MainActivity)?.openInvoiceDetail(it.id) }
        }

        view.findViewById<MaterialButton>(R.id.btnNewPromissory).setOnClickListener {
            patient?.let { (activity as? MainActivity)?.openPromissoryForm(it.id) }
        }

        loadPatient(view)
    }

    /**
     * Runs in the view lifecycle scope, so the request is cancelled if the view is destroyed
     * first. A non-successful response changes nothing and shows no message; only a thrown
     * exception produces a toast.
     */
    private fun loadPatient(view: View) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getPatient(patientId)
                if (resp.isSuccessful) {
                    patient = resp.body()
                    patient?.let { bindPatient(view, it) }
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindPatient(view: View, p: Patient) {
        view.findViewById<TextView>(R.id.tvPatientName).text = p.fullName
        view.findViewById<TextView>(R.id.tvReceiptNumber).text = p.receiptNumber ?: ""
        // toInt truncates toward zero, so a price of 149.9 is shown as "149 ₪".
        view.findViewById<TextView>(R.id.tvPrice).text = "${p.price.toInt()} ₪"
        view.findViewById<TextView>(R.id.tvPaymentType).text = p.paymentLabel
        view.findViewById<TextView>(R.id.tvFromCity).text = Tr.t(p.fromCity ?: "-")
        view.findViewById<TextView>(R.id.tvToCity).text = Tr.t(p.toCity ?: "-")
        view.findViewById<TextView>(R.id.tvTransferTo).text =
            if (!p.transferTo.isNullOrEmpty()) Tr.t("تحويل إلى: ${p.transferTo}") else ""

        // Basic Info Card
        val infoContainer = view.findViewById<LinearLayout>(R.id.containerPatientInfo)
        // loadPatient runs again after each equipment change, so without this clear every row
        // would appear twice after the first refresh.
        infoContainer.removeAllViews()
        // Any gender value other than "male" or "female", including null, maps to null, and that
        // row is then skipped.
        val genderLabel = when (p.gender) {
            "male" -> Tr.t("ذكر"); "female" -> Tr.t("أنثى"); else -> null
        }
        val infoItems = listOf(
            Tr.t("📱 الهاتف") to p.phone,
            Tr.t("🪪 رقم الهوية") to p.idNumber,
            Tr.t("👤 الجنس") to genderLabel,
            Tr.t("🎂 العمر") to p.age?.toString(),
            Tr.t("🚑 نوع الإسعاف") to if (p.ambulanceType == "icu") "ICU" else Tr.t("عادي"),
            Tr.t("📅 التاريخ") to p.createdAt.take(10),
            Tr.t("📝 الحالة") to p.caseNature,
            Tr.t("📋 وصف الحالة") to p.caseDescription,
            Tr.t("💊 الرعاية المقدمة") to p.careProvided,
            Tr.t("📌 ملاحظات") to p.notes
        )
        // Rows with a null or empty value are left out. The ambulance type row is always shown,
        // because anything other than "icu" falls back to the normal label. The date keeps the
        // first ten characters of createdAt, which is the date part of an ISO-style timestamp.
        infoItems.forEach { (k, v) -> if (!v.isNullOrEmpty()) addInfoRow(infoContainer, k, v) }

        // Triage, chief complaint, disposition and ePCR documentation gaps
        val triageLabels = mapOf(
            "red" to Tr.t("🔴 حرج — فوري"),
            "yellow" to Tr.t("🟡 عاجل"),
            "green" to Tr.t("🟢 بسيط"),
            "black" to Tr.t("⚫ متوفى")
        )
        // DISPO is turned into a map, so a disposition code that is missing from it yields null
        // and its row is dropped, just as an unknown triage colour is.
        val dispoLabels = EpcrQuick.DISPO.toMap()
        listOf(
            Tr.t("🚨 الأولوية") to triageLabels[p.triage],
            Tr.t("🗣️ الشكوى الرئيسية") to p.chiefComplaint,
            Tr.t("🏁 المآل") to p.disposition?.let { dispoLabels[it] }
        ).forEach { (k, v) -> if (!v.isNullOrEmpty()) addInfoRow(infoContainer, k, v) }
        // The warning banner appears only when epcrIssues is non-null and non-empty; the entries
        // are joined with " • " into one line.
        p.epcrIssues?.takeIf { it.isNotEmpty() }?.let { issues ->
            infoContainer.addView(TextView(requireContext()).apply {
                text = Tr.t("⚠️ نواقص التوثيق: ") + issues.joinToString(" • ")
                textSize = 12f; setTextColor(Color.parseColor("#92400E"))
                setBackgroundColor(Color.parseColor("#FFFBEB")); setPadding(16, 12, 16, 12)
            })
        }

        // Buttons opening the ePCR and handover pages
        val act = activity as? MainActivity
        // The two buttons are appended to the same info container after the text rows, so
        // removeAllViews at the top of the next bind removes them too. If the host is not
        // MainActivity, act is null and the clicks do nothing.
        infoContainer.addView(LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, 16, 0, 0)
            // The first button opens the ePCR page and the second opens the handover page. Both
            // paths are built from the patient id.
            addView(actionButton(Tr.t("🩺 السجل الطبي"), "#0F766E") {
                act?.openWebPage("/patient/${p.id}/epcr", Tr.t("🩺 السجل الطبي"))
            })
            addView(actionButton(Tr.t("📋 ورقة التسليم"), "#0F172A") {
                act?.openWebPage("/patient/${p.id}/handover", Tr.t("📋 تسليم المريض"))
            })
        })

        // Vitals Card
        val vitalsContainer = view.findViewById<LinearLayout>(R.id.containerVitals)
        vitalsContainer.removeAllViews()
        val vitalItems = listOf(
            Tr.t("💓 الضغط") to p.bloodPressure,
            Tr.t("❤️ النبض") to p.pulse?.toString(),
            Tr.t("🌡️ الحرارة") to p.temperature?.toString(),
            Tr.t("💨 الأوكسجين") to p.oxygen?.let { "$it%" },
            Tr.t("🩸 السكر") to p.bloodSugar,
            Tr.t("👁️ مستوى الوعي") to when (p.awareness) {
                "full" -> Tr.t("واعٍ تماماً"); "middle" -> Tr.t("شبه واعٍ")
                "unconscious" -> Tr.t("فاقد الوعي"); else -> null
            },
            Tr.t("🌬️ التنفس") to when (p.breathing) {
                "breathes" -> Tr.t("طبيعي"); "difficulty" -> Tr.t("صعوبة"); "not" -> Tr.t("لا يتنفس"); else -> null
            }
        )
        vitalItems.forEach { (k, v) -> if (!v.isNullOrEmpty()) addInfoRow(vitalsContainer, k, v) }

        // Equipment Card
        val eqContainer = view.findViewById<LinearLayout>(R.id.containerEquipment)
        eqContainer.removeAllViews()
        // Each item gets a row: the name takes the remaining width (weight 1 with width 0), the
        // price wraps its content, and the ✕ deletes that item by its own id.
        p.equipment.forEach { eq ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                setPadding(0, 6, 0, 6)
            }
            val tvName = TextView(requireContext()).apply {
                text = "• ${eq.name}"; textSize = 13f; setTextColor(Color.parseColor("#111827"))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvPrice = TextView(requireContext()).apply {
                text = "${eq.price.toInt()} ₪"; textSize = 13f; setTextColor(Color.parseColor("#DC2626"))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            val tvDelete = TextView(requireContext()).apply {
                text = " ✕"; textSize = 14f; setTextColor(Color.parseColor("#DC2626")); setPadding(12, 0, 0, 0)
                setOnClickListener { deleteEquipment(eq.id) }
            }
            row.addView(tvName); row.addView(tvPrice); row.addView(tvDelete)
            eqContainer.addView(row)
        }
    }

    /**
     * Width 0 with weight 1 makes the buttons in one horizontal row share its width equally.
     * marginEnd is given in pixels, not dp.
     */
    private fun actionButton(label: String, color: String, onClick: () -> Unit) =
        MaterialButton(requireContext()).apply {
            text = label
            textSize = 13f
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = 10 }
            setOnClickListener { onClick() }
        }

    /**
     * The label has weight 1 and the value weight 2, so the label takes a third of the row width.
     * A one-pixel divider is added after every row, including the last one.
     */
    private fun addInfoRow(container: LinearLayout, label: String, value: String) {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            setPadding(0, 5, 0, 5)
        }
        val tvLabel = TextView(requireContext()).apply {
            text = label; textSize = 12f; setTextColor(Color.parseColor("#6B7280"))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val tvValue = TextView(requireContext()).apply {
            text = value; textSize = 13f; setTextColor(Color.parseColor("#111827"))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
        }
        row.addView(tvLabel); row.addView(tvValue)
        container.addView(row)
        val divider = View(requireContext()).apply {
            setBackgroundColor(Color.parseColor("#E7EAF0"))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        }
        container.addView(divider)
    }

    private fun confirmDelete() {
        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("حذف المريض"))
            .setMessage(Tr.t("هل تريد حذف هذا المريض؟ لا يمكن التراجع."))
            .setPositiveButton(Tr.t("حذف")) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        ApiClient.get().deletePatient(patientId)
                        Toast.makeText(requireContext(), Tr.t("تم الحذف ✓"), Toast.LENGTH_SHORT).show()
                        // Pops the top entry of the parent fragment manager's back stack, which
                        // returns to the previous screen when this fragment was added with
                        // addToBackStack.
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

    /**
     * After the API call returns, the patient is fetched again so the equipment card reflects the
     * server's list. Any exception from either step ends in a toast.
     */
    private fun deleteEquipment(eqId: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                ApiClient.get().deleteEquipment(eqId)
                // requireView throws if the view is gone; that exception would be caught by the
                // surrounding catch.
                loadPatient(requireView())
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the add-equipment dialog in code: a name field from SupplyHelper, a picker button and
     * a price field. Both fields and the view lifecycle scope are passed to SupplyHelper.bind and
     * to pickButton.
     */
    private fun showAddEquipmentDialog() {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val etName = SupplyHelper.nameField(requireContext(),
            Tr.t("اكتب: سلاين، جلوكوز، AED…"))
        val etPrice = EditText(requireContext()).apply {
            // This combination allows digits and a decimal point but no minus sign, so negative
            // prices cannot be typed.
            hint = Tr.t("السعر ₪"); textSize = 14f; inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        SupplyHelper.bind(viewLifecycleOwner.lifecycleScope, etName, etPrice)
        layout.addView(etName)
        layout.addView(SupplyHelper.pickButton(
            requireContext(), viewLifecycleOwner.lifecycleScope, etName, etPrice,
            Tr.t("📋 اختر من القائمة الجاهزة"), true))
        layout.addView(etPrice)

        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("إضافة جهاز"))
            .setView(layout)
            .setPositiveButton(Tr.t("إضافة")) { _, _ ->
                val name = etName.text.toString().trim()
                // Text that does not parse becomes 0.0: an empty field gives 0.0, and "12.5" gives
                // 12.5.
                val price = etPrice.text.toString().toDoubleOrNull() ?: 0.0
                // A blank or whitespace-only name closes the dialog without sending anything and
                // without any message.
                if (name.isNotEmpty()) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            // The request carries a JsonArray under "items" holding a single
                            // name/price entry.
                            val body = ApiClient.json("items" to JsonArray().apply {
                                add(ApiClient.json("name" to name, "price" to price))
                            })
                            ApiClient.get().addEquipment(patientId, body)
                            // After the item is added, the patient is reloaded so the new item
                            // appears in the equipment card.
                            loadPatient(requireView())
                        } catch (e: Exception) {
                            if (e is kotlinx.coroutines.CancellationException) throw e
                            Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null)
            .show()
    }
}
