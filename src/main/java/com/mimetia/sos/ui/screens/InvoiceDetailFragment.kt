/*
 * Shows one patient's invoice, built from the server when online and from the local Room database
 * otherwise. The patient id arrives through the fragment arguments in onCreate. onViewCreated
 * wires the buttons and calls loadData, which fetches the data and passes it to bind to fill the
 * header, body, totals, case types, equipment and payments. The add-equipment, payment and
 * equipment-delete actions post to the API and then call loadData again, so bind must handle being
 * run many times on the same view. The patient field holds the last loaded record, which the edit
 * and print actions read.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.models.CenterSettings
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.NetworkMonitor
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.SupplyHelper
import com.mimetia.sos.utils.Tr

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InvoiceDetailFragment : Fragment() {

    /**
     * Read from the arguments in onCreate and kept at 0 when none were given. A negative value
     * selects a record stored only locally, as loadData shows.
     */
    private var patientId = 0
    /**
     * Null until loadData finishes, so edit and print do nothing if tapped before the data
     * arrives.
     */
    private var patient: Patient? = null

    companion object {
        /**
         * Puts the id into the arguments Bundle rather than the constructor, so onCreate can read
         * it again when the system recreates the fragment.
         */
        fun newInstance(id: Int) = InvoiceDetailFragment().apply {
            arguments = Bundle().also { it.putInt("id", id) }
        }
    }

    override fun onCreate(s: Bundle?) { super.onCreate(s); patientId = arguments?.getInt("id") ?: 0 }
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View =
        i.inflate(R.layout.fragment_invoice, c, false)

    /**
     * Shows or hides the buttons by the session user's rights and attaches their actions. It then
     * starts the first load. The promissory button's visibility set here is replaced by bind once
     * the patient's payment type is known.
     */
    override fun onViewCreated(view: View, s: Bundle?) {
        val user = SessionManager(requireContext()).user
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        view.findViewById<MaterialButton>(R.id.btnEdit).apply {
            // The user must be allowed to edit or be an admin. With no saved user, both checks
            // fail and the button stays hidden.
            visibility = if (user?.canEdit == true || user?.isAdmin == true) View.VISIBLE else View.GONE
            setOnClickListener { patient?.let { (activity as? MainActivity)?.openPatientForm(it) } }
        }
        view.findViewById<MaterialButton>(R.id.btnDelete).apply {
            // Deleting a whole patient is for admins only, and the server result is checked again
            // in confirmDelete.
            visibility = if (user?.isAdmin == true) View.VISIBLE else View.GONE
            setOnClickListener { confirmDelete() }
        }
        view.findViewById<MaterialButton>(R.id.btnPrint).setOnClickListener { showPrintOptions() }
        view.findViewById<MaterialButton>(R.id.btnAddEquipment).setOnClickListener { showAddEquipmentDialog() }
        view.findViewById<MaterialButton>(R.id.btnPromissory).setOnClickListener { (activity as? MainActivity)?.openPromissoryForm(patientId) }
        view.findViewById<MaterialButton>(R.id.btnAccounting).apply {
            // يظهر للجميع
            visibility = View.VISIBLE
            text = Tr.t("💳 الإجراءات المالية")
            // The third argument is passed to openWebPage together with the claim page. Its use is
            // decided inside MainActivity.
            setOnClickListener {
                (activity as? MainActivity)?.openWebPage(
                    "/claim/new/$patientId",
                    Tr.t("الإجراءات المالية"),
                    "/invoice/$patientId"
                )
            }
        }
        view.findViewById<MaterialButton>(R.id.btnReport).setOnClickListener {
            (activity as? MainActivity)?.openWebPage("/patient/$patientId/report", Tr.t("التقرير الطبي"))
        }
        loadData(view)
    }

    /**
     * Tries the API first and falls back to Room whenever the device is offline or the API call
     * throws. The coroutine is tied to the view lifecycle, so it is cancelled if the view is
     * destroyed mid-load.
     */
    private fun loadData(view: View) {
        view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            // Reads a single snapshot of the network state, so a connection that changes during
            // the load is not followed.
            val online = NetworkMonitor.isOnline.value
            if (online) {
                try {
                    // Settings are fetched before the patient, and a null settings body is
                    // allowed. bind then uses its built-in default labels.
                    val s = ApiClient.get().getSettings().body()
                    val p = ApiClient.get().getPatient(patientId).body() ?: throw IllegalStateException("empty patient body")
                    // Saves the fresh settings so that the offline path and showPrintOptions can
                    // use them later through getSavedSettings.
                    if (s != null) SessionManager(requireContext()).saveSettings(s)
                    patient = p
                    view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    bind(view, p, s)
                    // Returns here so that a successful online load never reaches the Room
                    // fallback below. An exception is swallowed and control drops through to the
                    // offline branch.
                    return@launch
                } catch (_: Exception) {}
            }
            // A load cancelled because the fragment left ends here.
            if (!isAdded) return@launch
            // ── أوفلاين: جلب من Room ──────────────────────────────
            val db     = AppDatabase.get(requireContext())
            // Room lookups run on the IO dispatcher. The rest of the coroutine, including the view
            // updates, stays on the main thread.
            val entity = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // A negative id means a locally created record. Its local id is the absolute
                // value, so -7 looks up local row 7.
                if (patientId < 0) {
                    db.patientDao().getByLocalId(-patientId)
                } else {
                    // A positive id is tried first as a server id and then as a local id, so one
                    // numeric value can match either kind of row.
                    db.patientDao().getByServerId(patientId)
                        ?: db.patientDao().getByLocalId(patientId)
                }
            }
            view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            if (entity == null) {
                Toast.makeText(requireContext(), Tr.t("📴 لا توجد بيانات محفوظة محلياً"), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Turns each empty stored string into null. This lets bind's null fallbacks, such as
            // "-" for the id number, work the same as for server data.
            val p = Patient(
                id               = entity.serverId,
                name             = entity.name,
                fatherName       = entity.fatherName.ifEmpty { null },
                familyName       = entity.familyName.ifEmpty { null },
                phone            = entity.phone.ifEmpty { null },
                idNumber         = entity.idNumber.ifEmpty { null },
                ambulanceType    = entity.ambulanceType.ifEmpty { null },
                fromCity         = entity.fromCity.ifEmpty { null },
                toCity           = entity.toCity.ifEmpty { null },
                transferTo       = entity.transferTo.ifEmpty { null },
                price            = entity.price,
                paymentType      = entity.paymentType,
                awareness        = entity.awareness.ifEmpty { null },
                breathing        = entity.breathing.ifEmpty { null },
                bloodPressure    = entity.bloodPressure.ifEmpty { null },
                caseNature       = entity.caseNature.ifEmpty { null },
                caseDescription  = entity.caseDescription.ifEmpty { null },
                notes            = entity.notes.ifEmpty { null },
                createdAt        = entity.createdAt
            )
            patient = p
            // The offline path uses whatever settings were saved by the last successful online
            // load, and these can be null.
            val s = SessionManager(requireContext()).getSavedSettings()
            bind(view, p, s)
        }
    }

    /**
     * Fills every section of the invoice from the patient and optional settings. It clears the
     * dynamic containers before adding rows, because loadData calls it again after each change.
     */
    private fun bind(view: View, p: Patient, s: CenterSettings?) {
        val sm = SessionManager(requireContext())
        // Header
        view.findViewById<TextView>(R.id.tvInvoiceTitle).text  = s?.invoiceTitleAr ?: Tr.t("سند قبض")
        view.findViewById<TextView>(R.id.tvCenterName).text    = s?.centerAr ?: ""
        view.findViewById<TextView>(R.id.tvReceiptNo).text     = Tr.t("رقم السند: ${p.receiptNumber ?: "#${p.id}"}")
        view.findViewById<TextView>(R.id.tvPhone1).text        = s?.emergencyNum ?: ""
        // The second phone line shows phone2 unless it is empty, then phone, then an empty string.
        // If phone2 is "" and phone is "123", the line shows "123".
        view.findViewById<TextView>(R.id.tvPhone2).text        = s?.phone2?.ifEmpty { s?.phone } ?: s?.phone ?: ""
        // Keeps only the first ten characters of the timestamp text for display.
        view.findViewById<TextView>(R.id.tvDate).text          = p.createdAt.take(10)
        view.findViewById<TextView>(R.id.tvIdNumber).text      = p.idNumber ?: "-"

        // The logo is loaded only when a non-empty path is set. The trailing slash is trimmed from
        // the base URL so that a path starting with "/" does not produce a double slash.
        s?.logoPath?.takeIf { it.isNotEmpty() }?.let { path ->
            val url = "${sm.baseUrl.trimEnd('/')}$path"
            Glide.with(this).load(url).into(view.findViewById<ImageView>(R.id.ivLogo))
        }

        // Body
        view.findViewById<TextView>(R.id.tvPatientName).text = p.fullName
        view.findViewById<TextView>(R.id.tvFromCity).text    = Tr.t(p.fromCity ?: "")
        view.findViewById<TextView>(R.id.tvToCity).text      = Tr.t(p.toCity ?: "")
        // The generated transport text is used when aboutService is null or empty. The transfer
        // suffix is added only when transferTo has text.
        view.findViewById<TextView>(R.id.tvAbout).text       = p.aboutService?.ifEmpty {
            Tr.t("خدمة نقل طبي — ${p.fromCity ?: ""} ← ${p.toCity ?: ""}${if (!p.transferTo.isNullOrEmpty()) " — تحويل إلى: ${p.transferTo}" else ""}")
        } ?: Tr.t("خدمة نقل طبي — ${p.fromCity ?: ""} ← ${p.toCity ?: ""}${if (!p.transferTo.isNullOrEmpty()) " — تحويل إلى: ${p.transferTo}" else ""}")

        // Amount
        val eqTotal = p.equipment.sumOf { it.price }
        // The total is the base price plus all equipment prices. With price 200 and equipment at
        // 50 and 30, the total is 280. Paying 100 leaves 180.
        val total   = p.price + eqTotal
        val paid    = p.payments.sumOf { it.amount }
        val remaining = total - paid
        view.findViewById<TextView>(R.id.tvAmount).text =
            Tr.t("${total.toInt()} شيكل ₪")
        view.findViewById<TextView>(R.id.tvPaymentBadge).text = p.paymentLabel

        // The paid and remaining line appears only for a partial payment. If nothing is paid or
        // the full amount is paid, it is hidden again (bind also runs after each change).
        if (remaining > 0 && paid > 0) {
            view.findViewById<TextView>(R.id.tvRemaining).apply {
                text           = Tr.t("مدفوع: ${paid.toInt()} ₪ — متبقي: ${remaining.toInt()} ₪")
                visibility     = View.VISIBLE
            }
        } else view.findViewById<TextView>(R.id.tvRemaining).visibility = View.GONE

        // Case types checkboxes
        val caseTypes = listOf(
            "accident"  to Tr.t("حادث سير"),
            "security"  to Tr.t("إصابات أمنية"),
            "injury"    to Tr.t("إصابة وجروح"),
            "transfer"  to Tr.t("نقل حالات مرضية"),
            "birth"     to Tr.t("حالة ولادة"),
            "other"     to Tr.t("حالات أخرى"),
        )
        // A missing case nature becomes an empty string, so no boxes are checked.
        val caseNature = p.caseNature ?: ""
        view.findViewById<LinearLayout>(R.id.containerCaseTypes).apply {
            removeAllViews()
            // Checking uses a substring match on the stored text. A value holding several keys,
            // such as "accident,birth", checks each of those boxes.
            caseTypes.forEach { (key, label) ->
                val checked = caseNature.contains(key)
                addView(LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity     = android.view.Gravity.CENTER_VERTICAL
                    // Padding here, and the sizes in the rows below, are raw pixel values, not
                    // density-scaled units.
                    setPadding(0, 4, 16, 4)
                    addView(TextView(requireContext()).apply {
                        text = if (checked) "✅" else "⬜"
                        textSize = 14f
                        setPadding(0, 0, 6, 0)
                    })
                    addView(TextView(requireContext()).apply {
                        text      = label
                        textSize  = 12f
                        setTextColor(Color.parseColor("#111827"))
                    })
                })
            }
        }

        // Equipment
        view.findViewById<CardView>(R.id.cardEquipment).visibility = if (p.equipment.isNotEmpty()) View.VISIBLE else View.GONE
        if (p.equipment.isNotEmpty()) {
            view.findViewById<LinearLayout>(R.id.containerEquipment).apply {
                // Removing the old rows first stops them from repeating when bind runs again after
                // a reload.
                removeAllViews()
                p.equipment.forEach { eq ->
                    addView(LinearLayout(requireContext()).apply {
                        orientation  = LinearLayout.HORIZONTAL
                        setPadding(0, 5, 0, 5)
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Inside each row, the name
                        // takes weight 1, so it fills the width the price and delete mark do not
                        // use.
                        layoutParams = LinearLayout.LayoutParams(-1, -2)
                        addView(TextView(requireContext()).apply {
                            text      = "• ${eq.name}"
                            textSize  = 13f
                            setTextColor(Color.parseColor("#111827"))
                            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        })
                        addView(TextView(requireContext()).apply {
                            text      = "${eq.price.toInt()} ₪"
                            textSize  = 13f
                            setTextColor(Color.parseColor("#DC2626"))
                            layoutParams = LinearLayout.LayoutParams(-2, -2)
                        })
                        // ── زر حذف الأداة ────────────────────────────
                        addView(TextView(requireContext()).apply {
                            text      = " ✕"
                            textSize  = 14f
                            setTextColor(Color.parseColor("#DC2626"))
                            setPadding(12, 0, 0, 0)
                            // Deletes the item on the server and then reloads the whole screen, so
                            // the equipment total, the amount and the remaining line are all
                            // recalculated.
                            setOnClickListener {
                                viewLifecycleOwner.lifecycleScope.launch {
                                    try {
                                        ApiClient.get().deleteEquipment(eq.id)
                                        loadData(requireView())
                                    } catch (e: Exception) {
                                        if (e is kotlinx.coroutines.CancellationException) throw e
                                        android.widget.Toast.makeText(requireContext(), Tr.t("خطأ"), android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        })
                    })
                }
            }
            view.findViewById<TextView>(R.id.tvEqTotal).text =
                Tr.t("إجمالي الأجهزة: ${eqTotal.toInt()} ₪")
        }

        // Payments
        if (p.payments.isNotEmpty()) {
            view.findViewById<CardView>(R.id.cardPayments).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.containerPayments).apply {
                // Cleared for the same reason as the equipment rows. The date and the amount with
                // its method share the row width equally through weight 1 each.
                removeAllViews()
                p.payments.forEach { pay ->
                    addView(LinearLayout(requireContext()).apply {
                        orientation  = LinearLayout.HORIZONTAL
                        setPadding(0, 5, 0, 5)
                        layoutParams = LinearLayout.LayoutParams(-1, -2)
                        addView(TextView(requireContext()).apply {
                            text      = pay.createdAt.take(10)
                            textSize  = 12f
                            setTextColor(Color.parseColor("#6B7280"))
                            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        })
                        addView(TextView(requireContext()).apply {
                            text      = "${pay.amount.toInt()} ₪ — ${pay.method}"
                            textSize  = 13f
                            setTextColor(Color.parseColor("#15803D"))
                            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        })
                    })
                }
            }
        }

        // Buttons
        view.findViewById<MaterialButton>(R.id.btnPromissory).visibility =
            if (p.paymentType == "debt") View.VISIBLE else View.GONE
        // Shown only while something remains unpaid. The listener is set again on each bind, so it
        // always uses the id of the latest loaded patient.
        view.findViewById<MaterialButton>(R.id.btnAddPayment).apply {
            visibility = if (remaining > 0) View.VISIBLE else View.GONE
            setOnClickListener { showPayDialog(p.id) }
        }
    }

    /**
     * Builds a dialog with a name field and a price field, both linked through SupplyHelper so
     * that suggestions and the pick list can fill them. Adding posts the item and then reloads.
     */
    private fun showAddEquipmentDialog() {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0)
        }
        // ── حقل الاسم مع اقتراحات + زر pick ─────────────────────
        val nameField = SupplyHelper.nameField(requireContext(), Tr.t("اكتب: سلاين، جلوكوز، AED…"))
        val priceField = EditText(requireContext()).apply {
            hint = Tr.t("السعر ₪"); textSize = 14f
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        // Links the two fields before they are added to the layout. The pick button below writes
        // into the same pair, so the price field is filled too.
        SupplyHelper.bind(viewLifecycleOwner.lifecycleScope, nameField, priceField)
        layout.addView(nameField)
        layout.addView(SupplyHelper.pickButton(
            requireContext(), viewLifecycleOwner.lifecycleScope,
            nameField, priceField,
            Tr.t("📋 اختر من القائمة الجاهزة")
        ))
        layout.addView(priceField)
        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("➕ إضافة لازمة طبية"))
            .setView(layout)
            .setPositiveButton(Tr.t("إضافة")) { _, _ ->
                val name = nameField.text.toString().trim()
                // An empty name closes the dialog and sends nothing.
                if (name.isEmpty()) return@setPositiveButton
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // A missing or unreadable price is sent as 0.0 instead of blocking the
                        // add.
                        val price = priceField.text.toString().toDoubleOrNull() ?: 0.0
                        // The body is an object whose "items" array holds exactly one object with
                        // a name and a price.
                        ApiClient.get().addEquipment(
                            patientId,
                            ApiClient.json("items" to com.google.gson.JsonArray().also { arr ->
                                arr.add(ApiClient.json("name" to name, "price" to price))
                            })
                        )
                        loadData(requireView())
                    } catch (e: Exception) {
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        android.widget.Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }

    /**
     * The parameter hides the patientId field. bind passes the loaded patient's id, which for an
     * offline record is its serverId.
     */
    private fun showPayDialog(patientId: Int) {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0)
        }
        val amountField = EditText(requireContext()).apply {
            hint = Tr.t("المبلغ ₪")
            // The decimal flag lets a balance with a fractional part be paid in full.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val methodSpinner = Spinner(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_item,
                listOf(Tr.t("نقد"), Tr.t("تأمين"), Tr.t("إعفاء")))
        }
        layout.addView(amountField); layout.addView(methodSpinner)
        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("💰 تسجيل دفعة"))
            .setView(layout)
            .setPositiveButton(Tr.t("حفظ")) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // The spinner shows translated labels but sends the untranslated value at
                        // the same position. Both lists must stay in the same order, three entries
                        // long.
                        val methods = listOf("نقد", "تأمين", "إعفاء")
                        ApiClient.get().addPayment(
                            patientId,
                            ApiClient.json(
                                "amount" to (amountField.text.toString().toDoubleOrNull() ?: 0.0),
                                "method" to methods[methodSpinner.selectedItemPosition]
                            )
                        )
                        // Reloads before the confirmation toast, so the payments list and the
                        // remaining amount are refreshed through bind.
                        loadData(requireView())
                        android.widget.Toast.makeText(requireContext(), Tr.t("✅ تم تسجيل الدفعة"), android.widget.Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        android.widget.Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }

    private fun showPrintOptions() {
        // Needs a loaded patient. Before the first load finishes, the print button does nothing.
        val p = patient ?: return
        val sm = SessionManager(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            // Uses fresh settings when online. An offline state, an exception or a null body all
            // fall back to the saved copy through the elvis operator.
            val s = (if (NetworkMonitor.isOnline.value) {
                try { ApiClient.get().getSettings().body() } catch (_: Exception) { null }
            } else null)
                ?: sm.getSavedSettings()
            // Printing is refused only when neither fresh nor saved settings exist.
            if (s == null) {
                android.widget.Toast.makeText(requireContext(), Tr.t("📴 لا تتوفر إعدادات للطباعة"), android.widget.Toast.LENGTH_SHORT).show()
                return@launch
            }
            com.mimetia.sos.utils.PrintHelper.printInvoice(requireContext(), p, s, sm.baseUrl)
        }
    }

    /**
     * Asks for confirmation before calling the server to delete the patient and all related data.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(requireContext())
            .setTitle(Tr.t("حذف المريض"))
            .setMessage(Tr.t("سيتم حذف جميع بيانات المريض (فواتير، دفعات، أجهزة، كمبيالات). لا يمكن التراجع."))
            .setPositiveButton(Tr.t("حذف نهائياً")) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val res = ApiClient.get().deletePatient(patientId)
                        // Success needs both an HTTP success status and ok == true in the body.
                        // Any other reply shows the failure message, and the user stays on this
                        // screen.
                        if (res.isSuccessful && res.body()?.ok == true) {
                            android.widget.Toast.makeText(requireContext(), Tr.t("✅ تم حذف جميع بيانات المريض"), android.widget.Toast.LENGTH_SHORT).show()
                            // Leaves the deleted patient's screen by popping back to the previous
                            // entry in the parent fragment manager.
                            parentFragmentManager.popBackStack()
                        } else {
                            android.widget.Toast.makeText(requireContext(), Tr.t("❌ فشل الحذف — تأكد من صلاحية المدير"), android.widget.Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        android.widget.Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }
}
