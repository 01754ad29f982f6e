/*
 * Shows patient accounting in one of two modes, chosen by the "id" argument. With no id, it lists
 * every patient, fetches each patient's detail and renders combined totals, a paid-percentage bar
 * and one card per patient. With an id, it fetches that patient and renders balance boxes, a
 * progress bar, add-payment and waiver forms, and the payment history with receipt, edit and
 * delete actions for each payment. All network calls run in coroutines on the view lifecycle
 * scope. Every successful add, waive, edit or delete re-runs loadPatientAccounting, which clears
 * the form container and rebuilds it from a fresh fetch. Which actions appear depends on the
 * permission flags of the stored session user.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.data.models.Payment
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

/**
 * Expects to be created through newInstance so that its arguments carry the patient id under "id";
 * without arguments it falls into summary mode.
 */
class AccountingFragment : Fragment() {

    /**
     * Zero means summary mode; any other value is the patient whose detail is fetched and to whom
     * new payments are posted.
     */
    internal var patientId: Int = 0
    /**
     * Holds the last patient fetched by loadPatientAccounting, set only when the response body is
     * non-null.
     */
    private var patient: Patient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle and a missing key both yield 0, which onViewCreated treats as the
        // all-patients summary.
        patientId = arguments?.getInt("id") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_form, container, false)
    }

    /**
     * Sets up the shared form layout's title and back button, then picks the mode from patientId.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text = Tr.t("💰 المحاسبة")
        view.findViewById<MaterialButton>(R.id.btnBack)
            .setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        // The screen has no single form to submit, so the shared save button is hidden and saving
        // goes through the buttons on each card and the dialogs.
        view.findViewById<MaterialButton>(R.id.btnSave).visibility = View.GONE
        val container = view.findViewById<LinearLayout>(R.id.formContainer)

        // The spinner stays visible until a load path hides it, either on success or in its catch
        // block.
        view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.VISIBLE

        if (patientId == 0) loadSummary(view, container)
        else loadPatientAccounting(view, container)
    }

    /**
     * Builds the all-patients view. It lists patients, then sends one detail request per patient
     * in sequence, so render time grows with the patient count. All totals come from the detail
     * responses, not from the list entries.
     */
    private fun loadSummary(view: View, container: LinearLayout) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null body is treated as no patients, which gives zero totals, a 0% bar and the
                // no-data message.
                val r = ApiClient.get().getPatients().body()?.patients ?: emptyList()
                // Fetch each patient's details for the paid and remaining totals
                val enriched = r.map { it to ApiClient.get().getPatient(it.id).body() }

                // A patient whose detail request returned no body counts as 0.0 in every total.
                val earned     = enriched.sumOf { it.second?.totalPaid ?: 0.0 }
                val unpaidTotal = enriched.sumOf { it.second?.remaining ?: 0.0 }
                // Only patients with a strictly positive remaining balance count as debtors; zero
                // or negative balances are skipped.
                val debtors    = enriched.count { (it.second?.remaining ?: 0.0) > 0 }
                // The grand total is rebuilt as paid plus remaining rather than read from a field,
                // e.g. 300 paid and 100 remaining give 400.
                val grandTotal = earned + unpaidTotal

                // Only patients with a detail body get a card below; the list entry stays as the
                // first element and supplies the name and id.
                val filtered = enriched.filter { entry -> entry.second != null }

                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                // Clearing first means a rebuild replaces the earlier content instead of appending
                // a second copy.
                container.removeAllViews()

                // Formats whole shekels with the default locale's grouping and no decimals,
                // rounding the value, e.g. 1234.6 becomes ₪1,235.
                fun formatShekels(v: Double): String = "₪" + "%,.0f".format(v)
                fun balBox(value: String, label: String, bgColor: String, textCol: String) =
                    balanceBox(requireContext(), value, label, bgColor, textCol)
                val accRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, 0, 0, 12) }
                    addView(balBox(formatShekels(earned), Tr.t("💰 المدفوع"), "#EAFAF1", "#15803D"))
                    addView(balBox(formatShekels(grandTotal), Tr.t("📋 المجموع"), "#F0F7FF", "#1E40AF"))
                    addView(balBox(formatShekels(unpaidTotal), Tr.t("⚠️ المتبقي"), "#FDECEC", "#DC2626"))
                }
                // Gives the share of the grand total already paid, truncated to an int and clamped
                // to 0..100; e.g. 300 of 400 gives 75. A zero grand total yields 0 instead of
                // dividing by zero.
                val accPct = if (grandTotal > 0) ((earned / grandTotal) * 100).toInt().coerceIn(0,100) else 0
                val progWrap = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, 0, 0, 12) }
                }
                progWrap.addView(LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(TextView(requireContext()).apply {
                        text = Tr.t("إجمالي الإيرادات")
                        textSize = 12f; setTextColor(android.graphics.Color.parseColor("#6B7280")); layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    })
                    addView(TextView(requireContext()).apply { text = "$accPct%"; textSize = 12f; setTextColor(android.graphics.Color.parseColor("#6B7280")) })
                })
                progWrap.addView(android.widget.FrameLayout(requireContext()).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#E8ECF0"))
                    layoutParams = LinearLayout.LayoutParams(-1, 16).also { it.setMargins(0, 4, 0, 0) }
                    addView(android.view.View(requireContext()).apply {
                        setBackgroundColor(android.graphics.Color.parseColor("#16A34A"))
                        // The green fill is that percent of the full screen width in pixels, e.g.
                        // 75% of 1080 px is 810 px, inside a 16 px high grey track.
                        layoutParams = android.widget.FrameLayout.LayoutParams(
                            resources.displayMetrics.widthPixels * accPct / 100, -1
                        )
                    })
                })
                // The container order is balance boxes, progress bar, the totals line, then the
                // patient cards.
                container.addView(accRow); container.addView(progWrap)

                // The summary line reuses the paid total and the debtor count computed above.
                container.addView(FormHelper.section(requireContext(), Tr.t("الإجمالي: ${formatShekels(earned)} مدفوع  ·  $debtors مدين")))

                if (filtered.isEmpty()) {
                    container.addView(FormHelper.section(requireContext(), Tr.t("لا توجد بيانات محاسبية")))
                } else {
                    // pay is never null here because of the filter above, although the safe calls
                    // still default each value to zero.
                    filtered.forEach { (patient, pay) ->
                        val paid = pay?.totalPaid ?: 0.0
                        val rem = pay?.remaining ?: 0.0
                        val paidCount = pay?.payments?.size ?: 0
                        // Each card's invoice total is that patient's paid plus remaining, and the
                        // remaining row is added only when it is positive.
                        val card = FormHelper.card(requireContext(), patient.fullName) {
                            addView(TextView(requireContext()).apply {
                                text = "${Tr.t("الفاتورة الإجمالية")}: ${formatShekels(paid + rem)}"
                                textSize = 15f
                                setTextColor(Color.parseColor("#111111"))
                                typeface = Typeface.DEFAULT_BOLD
                            })
                            addView(FormHelper.infoRow(requireContext(), Tr.t("مدفوع"), "${formatShekels(paid)} (${paidCount} دفعة)", "#16A34A"))
                            if (rem > 0) addView(FormHelper.infoRow(requireContext(), Tr.t("متبقي"), formatShekels(rem), "#DC2626"))
                            // Opens accounting for this patient through the host activity; if the
                            // host is not a MainActivity, the tap does nothing.
                            addView(FormHelper.infoBtn(requireContext(), Tr.t("عرض التفاصيل 💰")) {
                                (activity as? MainActivity)?.openAccounting(patient.id)
                            })
                        }
                        container.addView(card)
                    }
                }
            } catch (e: Exception) {
                // Any failure while fetching or building hides the spinner and shows the
                // exception message as a section in the container.
                if (!isAdded) return@launch
                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                container.addView(FormHelper.section(requireContext(), Tr.t("خطأ: ${e.message}")))
            }
        }
    }

    /**
     * Builds a bold employee name label. It becomes a blue clickable link with a trailing arrow
     * only when the id is present and positive; otherwise it stays a plain grey label with no
     * click handler.
     */
    internal fun staffLink(ctx: Context, label: String, empId: Int?, size: Float): TextView {
        val linked = empId != null && empId > 0
        return TextView(ctx).apply {
            text = if (linked) "$label  ›" else label
            textSize = size
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor(if (linked) "#1D4ED8" else "#475569"))
            setPadding(0, 4, 0, 8)
            if (linked) {
                isClickable = true
                // Opens the employee details path in the host activity's web page view, using the
                // captured id.
                setOnClickListener {
                    (activity as? MainActivity)?.openWebPage("/employees/$empId/details", Tr.t("👤 تفاصيل الموظف"))
                }
            }
        }
    }

    /**
     * Builds the row of chips under one payment. The receipt chip is always present, edit needs
     * canEdit or isAdmin, and delete needs canDelete on the stored session user. A null user gets
     * only the receipt chip.
     */
    internal fun paymentActions(ctx: Context, pay: Payment): LinearLayout {
        val user = SessionManager(ctx).user
        val row = LinearLayout(ctx)
        row.orientation = LinearLayout.HORIZONTAL
        row.addView(actionChip(ctx, Tr.t("🖨 سند قبض"), "#374151", "#EEF0F4") {
            (activity as? MainActivity)?.openWebPage("/payment/${pay.id}/receipt", Tr.t("🧾 سند قبض"))
        })
        if (user?.canEdit == true || user?.isAdmin == true) {
            row.addView(actionChip(ctx, Tr.t("✏️ تعديل"), "#1D4ED8", "#E8EEFC") {
                editPaymentDialog(ctx, pay)
            })
        }
        if (user?.canDelete == true) {
            row.addView(actionChip(ctx, Tr.t("🗑 حذف"), "#DC2626", "#FDECEC") {
                // Deletion asks for confirmation first; only the positive button sends the
                // request, and cancel dismisses with no action.
                AlertDialog.Builder(ctx)
                    .setTitle(Tr.t("🗑 حذف"))
                    .setMessage(Tr.t("هل تريد حذف هذه الدفعة؟"))
                    .setPositiveButton(Tr.t("حذف")) { _, _ ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            try {
                                val resp = ApiClient.get().deletePayment(pay.id)
                                if (resp.isSuccessful) {
                                    // On success the whole patient screen is reloaded from the
                                    // server. The nullable view is checked because the fragment's
                                    // view can be gone when the response arrives.
                                    view?.let { v -> loadPatientAccounting(v, v.findViewById(R.id.formContainer)) }
                                } else {
                                    // A non-successful response shows its HTTP status code; a
                                    // thrown exception shows its message instead.
                                    Toast.makeText(ctx, Tr.t("خطأ: ${resp.code()}"), Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                if (e is kotlinx.coroutines.CancellationException) throw e
                                Toast.makeText(ctx, Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .setNegativeButton(Tr.t("إلغاء"), null)
                    .show()
            })
        }
        return row
    }

    /**
     * Opens a dialog prefilled with the payment's amount, method and note, and sends the edited
     * values through updatePayment.
     */
    private fun editPaymentDialog(ctx: Context, pay: Payment) {
        // Each pair holds the method code sent to the server and its display label. The spinner
        // shows the labels in this order, so the selected position maps back to a code by index.
        val methods = listOf(
            "cash" to Tr.t("كاش"),
            "bank" to Tr.t("تحويل بنكي"),
            "check" to Tr.t("شيك"),
            "insurance" to Tr.t("تأمين"),
            "promissory" to Tr.t("كمبيالة"),
            "waive" to Tr.t("إعفاء")
        )
        val form = LinearLayout(ctx)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(48, 20, 48, 0)
        val amountInput = EditText(ctx)
        amountInput.hint = Tr.t("المبلغ ₪")
        // Whole amounts are shown without a decimal part, e.g. 150.0 shows as 150 while 150.5
        // stays 150.5.
        amountInput.setText(if (pay.amount % 1.0 == 0.0) pay.amount.toInt().toString() else pay.amount.toString())
        amountInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val spinner = Spinner(ctx)
        spinner.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, methods.map { it.second })
        // A method not in the list gives index -1, which is clamped to 0, so the first entry,
        // cash, is preselected.
        spinner.setSelection(methods.indexOfFirst { it.first == pay.method }.coerceAtLeast(0))
        val notesInput = EditText(ctx)
        notesInput.hint = Tr.t("ملاحظة")
        notesInput.setText(pay.notes ?: "")
        form.addView(TextView(ctx).apply { text = Tr.t("المبلغ") })
        form.addView(amountInput)
        form.addView(TextView(ctx).apply {
            text = Tr.t("طريقة الدفع")
            setPadding(0, 12, 0, 0)
        })
        form.addView(spinner)
        form.addView(notesInput)
        AlertDialog.Builder(ctx)
            .setTitle(Tr.t("✏️ تعديل الدفعة"))
            .setView(form)
            .setPositiveButton(Tr.t("حفظ")) { _, _ ->
                val amount = amountInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                // The amount is parsed with a comma accepted as the decimal point, e.g. 12,5
                // becomes 12.5. Unparsable or non-positive input stops here with a message, and
                // the dialog closes without saving.
                if (amount <= 0.0) {
                    Toast.makeText(ctx, Tr.t("أدخل مبلغًا صحيحًا"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Notes are always sent, as an empty string when the field is blank.
                        val body = hashMapOf<String, Any>(
                            "amount" to amount,
                            "method" to methods[spinner.selectedItemPosition].first,
                            "notes" to notesInput.text.toString()
                        )
                        val resp = ApiClient.get().updatePayment(pay.id, ApiClient.toJson(body))
                        if (resp.isSuccessful) {
                            Toast.makeText(ctx, Tr.t("✅ تم الحفظ"), Toast.LENGTH_SHORT).show()
                            // After a successful update the screen reloads, so balances and
                            // history show the server's values.
                            view?.let { v -> loadPatientAccounting(v, v.findViewById(R.id.formContainer)) }
                        } else {
                            Toast.makeText(ctx, Tr.t("خطأ: ${resp.code()}"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        Toast.makeText(ctx, Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null)
            .show()
    }

    /**
     * Fetches the single patient and rebuilds the container. This is also the shared refresh path
     * after every add, waiver, edit and delete.
     */
    internal fun loadPatientAccounting(view: View, container: LinearLayout) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getPatient(patientId)
                // A null body hides the spinner and shows the status code before the container is
                // cleared, so the previous content stays on screen.
                patient = resp.body() ?: run {
                    view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                    Toast.makeText(requireContext(), Tr.t("خطأ: ${resp.code()}"), Toast.LENGTH_SHORT).show()
                    return@launch
                }

                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                // Clearing before building stops a reload from stacking a second copy of every
                // card.
                container.removeAllViews()

                buildPatientUI(container, patient!!)
            } catch (e: Exception) {
                // A load cancelled because the fragment left shows nothing.
                if (!isAdded) return@launch
                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                // As in the summary path, a failure here shows the exception message as a section
                // in the container.
                container.addView(FormHelper.section(requireContext(), Tr.t("خطأ: ${e.message}")))
            }
        }
    }

    /**
     * Builds the single-patient screen in a fixed order. It shows the billing employee card if a
     * name is known, then either balance boxes with a bar or a free-case card, then the totals
     * card. The add-payment and waiver cards follow when something is owed and the user may write,
     * and the payment history comes last.
     */
    private fun buildPatientUI(container: LinearLayout, p: Patient) {
        val ctx = requireContext()
        val remaining = p.remaining
        val paid = p.totalPaid
        val total = p.grandTotal
        // Percent bar
        val pct = if (total > 0) (100 * (paid / total)).toInt().coerceIn(0, 100) else 0

        // Who is billing this patient (employee who created the invoice)
        if (!p.createdByName.isNullOrBlank()) {
            // Shown only when a creator name is present; the link inside is clickable only if the
            // creator's employee id is positive.
            container.addView(
                FormHelper.card(ctx, Tr.t("\uD83E\uDDD1\u200D\u2695\uFE0F الموظف الذي حاسب على الفاتورة")) {
                    addView(staffLink(ctx, "👤 ${p.createdByName}", p.createdByEmpId, 15f))
                }
            )
        }

        // ── Balance summary / free / charity card ────────────────
        if (p.paymentType == "free") {
            // For the free payment type, no balance boxes or progress bar are built, only this
            // notice.
            container.addView(
                FormHelper.card(ctx, Tr.t("❤️ حالة إنسانية / مجانية")) {
                    addView(TextView(ctx).apply {
                        text = Tr.t("لا توجد رسوم مستحقة على هذا المريض")
                        textSize = 13f
                        setTextColor(Color.parseColor("#6B7280"))
                    })
                }
            )
        } else {
            val statsRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, 0, 0, 12) }
            }
            statsRow.addView(balanceBox(ctx, "${paid.toInt()} ₪", Tr.t("✅ المدفوع"), "#EAFAF1", "#15803D"))
            statsRow.addView(balanceBox(ctx, "${total.toInt()} ₪", Tr.t("📋 الفاتورة"), "#FEF9E7", "#B45309"))
            // The remaining box turns green with the settled label when the balance is zero or
            // below, and red otherwise. All three values are truncated, so 99.9 shows as 99.
            statsRow.addView(balanceBox(ctx, "${remaining.toInt()} ₪", Tr.t(if (remaining <= 0) "✅ مسدد" else "⚠️ المتبقي"), if (remaining > 0) "#FDECEC" else "#EAFAF1", if (remaining > 0) "#DC2626" else "#15803D"))
            container.addView(statsRow)

            val progWrap = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, 0, 0, 12) }
            }
            val pctRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // The name takes the row's weight, pushing the percent label to the end. pct is paid
            // over total, e.g. 50 of 200 gives 25, clamped to 0..100, and 0 when the total is
            // zero.
            pctRow.addView(TextView(ctx).apply { text = p.fullName; textSize = 12f; setTextColor(Color.parseColor("#6B7280")); layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
            pctRow.addView(TextView(ctx).apply { text = Tr.t("$pct% مسدد"); textSize = 12f; setTextColor(Color.parseColor("#6B7280")) })
            progWrap.addView(pctRow)
            progWrap.addView(FrameLayout(ctx).apply {
                setBackgroundColor(Color.parseColor("#E8ECF0"))
                layoutParams = LinearLayout.LayoutParams(-1, 16).also { it.setMargins(0, 4, 0, 0) }
                addView(View(ctx).apply {
                    setBackgroundColor(Color.parseColor("#16A34A"))
                    // The fill width is pct percent of the screen width in pixels, computed the
                    // same way as in the summary view.
                    layoutParams = FrameLayout.LayoutParams(
                        resources.displayMetrics.widthPixels * pct / 100, -1)
                })
            })
            container.addView(progWrap)
        }

        // ── Patient info ─────────────────────────────────────────
        container.addView(FormHelper.card(ctx, "👤 ${p.fullName}") {
            // These rows repeat the totals from the patient fields, truncated to whole numbers.
            // This card is shown even for free cases.
            addView(FormHelper.section(ctx, "${Tr.t("📋 الفاتورة")}: ${p.grandTotal.toInt()} ₪"))
            addView(FormHelper.section(ctx, "${Tr.t("✅ المدفوع")}: ${p.totalPaid.toInt()} ₪"))
            addView(FormHelper.section(ctx, "${Tr.t("⚠️ المتبقي")}: ${p.remaining.toInt()} ₪"))
        })

        // ── Add payment (card) ───────────────────────────────────
        val user = SessionManager(requireContext()).user
        // Add-payment needs a positive balance and canWrite. A null user fails the check, which
        // also lets user be used as non-null further down.
        if (remaining > 0 && user?.canWrite == true) {
            container.addView(FormHelper.card(ctx, Tr.t("➕ إضافة دفعة")) {
                val amountInput = EditText(ctx).apply {
                    hint = Tr.t("المبلغ ₪")
                    // The field is prefilled with the remaining balance, truncated, e.g. 120.75
                    // becomes 120.
                    setText(remaining.toInt().toString())
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
                val notesInput = EditText(ctx).apply { hint = Tr.t("ملاحظة") }
                addView(amountInput)
                addView(notesInput)
                addView(MaterialButton(ctx).apply {
                    text = Tr.t("حفظ")
                    setOnClickListener {
                        // Uses the same comma-tolerant parsing and the same positive-amount check
                        // as the edit dialog.
                        val amount = amountInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                        if (amount <= 0.0) {
                            Toast.makeText(ctx, Tr.t("أدخل مبلغًا صحيحًا"), Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        val btn = it
                        btn.isEnabled = false
                        viewLifecycleOwner.lifecycleScope.launch {
                            try {
                                val body = hashMapOf<String, Any>(
                                    "amount" to amount,
                                    "method" to "cash",
                                    "notes" to notesInput.text.toString()
                                )
                                // Payments from this card are always recorded with method cash and
                                // posted against this fragment's patientId.
                                val resp = ApiClient.get().addPayment(patientId, ApiClient.toJson(body))
                                if (resp.isSuccessful) {
                                    view?.let { v -> loadPatientAccounting(v, v.findViewById(R.id.formContainer)) }
                                } else {
                                    btn.isEnabled = true
                                    Toast.makeText(ctx, Tr.t("خطأ: ${resp.code()}"), Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                if (e is kotlinx.coroutines.CancellationException) throw e
                                btn.isEnabled = true
                                Toast.makeText(ctx, Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
            })
            // The waiver card sits inside the add-payment condition, so it needs a positive
            // balance and canWrite as well as canEdit.
            if (user.canEdit) {
                container.addView(FormHelper.card(ctx, Tr.t("❤️ إعفاء إنساني")) {
                    val notesInput = EditText(ctx).apply { hint = Tr.t("ملاحظة") }
                    addView(notesInput)
                    addView(MaterialButton(ctx).apply {
                        text = Tr.t("إعفاء")
                        setOnClickListener {
                            val btn = it
                            btn.isEnabled = false
                            viewLifecycleOwner.lifecycleScope.launch {
                                try {
                                    // A waiver posts the full remaining balance as one payment
                                    // with method waive, then reloads on success.
                                    val body = hashMapOf<String, Any>(
                                        "amount" to remaining,
                                        "method" to "waive",
                                        "notes" to notesInput.text.toString()
                                    )
                                    val resp = ApiClient.get().addPayment(patientId, ApiClient.toJson(body))
                                    if (resp.isSuccessful) {
                                        view?.let { v -> loadPatientAccounting(v, v.findViewById(R.id.formContainer)) }
                                    } else {
                                        btn.isEnabled = true
                                        Toast.makeText(ctx, Tr.t("خطأ: ${resp.code()}"), Toast.LENGTH_SHORT).show()
                                    }
                                } catch (e: Exception) {
                                    if (e is kotlinx.coroutines.CancellationException) throw e
                                    btn.isEnabled = true
                                    Toast.makeText(ctx, Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                })
            }
        }

        // ── Payment history ──────────────────────────────────────
        if (p.payments.isNotEmpty()) {
            container.addView(
                FormHelper.card(ctx, Tr.t("📋 سجل الدفعات (${p.payments.size})")) {
                    // Payments appear in the order the server returned them. Each shows its
                    // truncated amount, its raw method code, an optional note and its action
                    // chips.
                    p.payments.forEach { pay ->
                        addView(TextView(ctx).apply {
                            text = "${pay.amount.toInt()} ₪ · ${pay.method}"
                            textSize = 14f
                            typeface = Typeface.DEFAULT_BOLD
                        })
                        if (!pay.notes.isNullOrBlank()) {
                            addView(TextView(ctx).apply {
                                text = pay.notes
                                textSize = 12f
                                setTextColor(Color.parseColor("#6B7280"))
                            })
                        }
                        addView(paymentActions(ctx, pay))
                    }
                    // The footer repeats the patient's totalPaid field rather than summing the
                    // listed amounts.
                    addView(TextView(ctx).apply {
                        text = "${Tr.t("✅ المدفوع")}: ${paid.toInt()} ₪"
                        textSize = 13f
                        typeface = Typeface.DEFAULT_BOLD
                        setPadding(0, 12, 0, 0)
                    })
                }
            )
        } else {
            container.addView(
                FormHelper.card(ctx, Tr.t("📋 سجل الدفعات")) {
                    addView(TextView(ctx).apply {
                        text = Tr.t("لا توجد دفعات")
                        setTextColor(Color.parseColor("#6B7280"))
                    })
                }
            )
        }
    }

    companion object {
        /**
         * Stores the id under the same "id" key that onCreate reads; passing 0 gives summary mode.
         */
        fun newInstance(patientId: Int): AccountingFragment {
            return AccountingFragment().apply {
                arguments = Bundle().apply { putInt("id", patientId) }
            }
        }

        /**
         * Builds one rounded, padded label that runs onClick when tapped. The colors are hex
         * strings parsed with Color.parseColor, which throws on a malformed value.
         */
        private fun actionChip(ctx: Context, label: String, color: String, bg: String, onClick: () -> Unit): TextView {
            return TextView(ctx).apply {
                text = Tr.t(label); textSize = 12f
                typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Color.parseColor(bg)); cornerRadius = 30f }
                setPadding(26, 10, 26, 10)
                layoutParams = LinearLayout.LayoutParams(-2, -2).also { it.marginEnd = 12; it.topMargin = 6; it.bottomMargin = 4 }
                setOnClickListener { onClick() }
            }
        }

        /**
         * Builds one balance box with the value in bold on top and the label beneath. Zero width
         * with weight 1 makes three boxes in a horizontal row share its width evenly.
         */
        private fun balanceBox(ctx: Context, value: String, label: String, bgColor: String, textCol: String): LinearLayout {
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.parseColor(bgColor))
                setPadding(12, 16, 12, 16)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).also { it.setMargins(4, 0, 4, 0) }
                addView(TextView(ctx).apply {
                    text = value; textSize = 16f
                    setTextColor(Color.parseColor(textCol))
                    typeface = Typeface.DEFAULT_BOLD
                })
                addView(TextView(ctx).apply {
                    text = label; textSize = 11f
                    setTextColor(Color.parseColor("#555555"))
                })
            }
        }
    }
}
