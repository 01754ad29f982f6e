/*
 * Builds the payment entry part of a patient's accounting card from these controls: an amount
 * field prefilled with the remaining balance, a method spinner, an optional note, two quick-fill
 * buttons and a save button. Saving parses the amount and maps the chosen label to an API method
 * key. It then posts the payment through ApiClient in the fragment's view lifecycle scope. On
 * success it reloads the fragment's accounting view; on failure it shows the exception message in
 * a toast.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr

import kotlinx.coroutines.launch

class BuildPatientUiPayment(private val formHelper: FormHelper, private val ctx: Context, private val remaining: Double, private val fragment: AccountingFragment) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
                    // The prefill keeps the balance's fractional part, so 149.75 shows as 149.75.
                    val etAmt = formHelper.field(ctx, Tr.t("المبلغ ₪"), fmtAmount(remaining), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    val spMethod = formHelper.spinner(ctx, listOf(Tr.t("💵 كاش"), Tr.t("🏦 بنكي"), Tr.t("🛡️ تأمين"), Tr.t("📝 شيك")))
                    val etNotes = formHelper.field(ctx, Tr.t("ملاحظة (اختياري)"), "")
                    card.addView(etAmt); card.addView(spMethod); card.addView(etNotes)

                    // Quick-fill buttons for the full and half remaining amount
                    val quickRow = LinearLayout(ctx)
                    quickRow.orientation = LinearLayout.HORIZONTAL
                    val qLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    qLp.setMargins(0, 0, 0, 8); quickRow.layoutParams = qLp
                    // Each pair is a button label and the amount it fills in. Half of 149 is 74.5,
                    // which the label shows as 74 because toInt truncates, while the fill keeps 74.5.
                    listOf(Tr.t("كامل ${remaining.toInt()}₪") to remaining, Tr.t("نصف ${(remaining / 2).toInt()}₪") to remaining / 2).forEach { (l, v) ->
                        val q = MaterialButton(ctx)
                        q.text = l; q.textSize = 11f; q.setTextColor(Color.parseColor("#6B7280"))
                        q.setBackgroundColor(Color.parseColor("#F4F6F9")); q.cornerRadius = 20
                        val ql = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        ql.setMargins(0, 0, 8, 0); q.layoutParams = ql
                        q.setOnClickListener { etAmt.setText(fmtAmount(v)) }
                        quickRow.addView(q)
                    }
                    card.addView(quickRow)

                    val btnPay = MaterialButton(ctx)
                    btnPay.text = Tr.t("💾 حفظ الدفعة"); btnPay.textSize = 14f; btnPay.setTextColor(Color.WHITE)
                    btnPay.setBackgroundColor(Color.parseColor("#15803D")); btnPay.cornerRadius = 28
                    // The height of 130 is in raw pixels. The params are read back from the button
                    // so the top margin is set on the same instance the button uses.
                    btnPay.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130)
                    val bpLp = btnPay.layoutParams as LinearLayout.LayoutParams; bpLp.setMargins(0, 8, 0, 0)
                    card.addView(btnPay)
                    btnPay.setOnClickListener {
                        // If the amount is blank or not numeric, the click does nothing and shows
                        // no message.
                        val amt = etAmt.text.toString().toDoubleOrNull() ?: return@setOnClickListener
                        // Maps the shown method label to the API's method key
                        val methodMap = mapOf(Tr.t("💵 كاش") to "cash", Tr.t("🏦 بنكي") to "bank", Tr.t("🛡️ تأمين") to "insurance", Tr.t("📝 شيك") to "check")
                        // The map keys are built from the same Tr.t calls as the spinner items, so
                        // labels match while the language stays the same. Any label that does not
                        // match falls back to cash.
                        val method = methodMap[spMethod.selectedItem.toString()] ?: "cash"
                        // This scope is tied to the fragment's view, so the request is cancelled
                        // when that view is destroyed.
                        btnPay.isEnabled = false
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            try {
                                ApiClient.get().addPayment(fragment.patientId, ApiClient.json("amount" to amt, "method" to method, "notes" to etNotes.text.toString()))
                                Toast.makeText(ctx, Tr.t("✅ تم تسجيل الدفعة"), Toast.LENGTH_SHORT).show()
                                // The reload runs only after addPayment returns without throwing.
                                // Any exception, including one from the reload, ends in the catch
                                // toast.
                                fragment.loadPatientAccounting(fragment.requireView(), fragment.requireView().findViewById(R.id.formContainer))
                            } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show() }
                            finally { btnPay.isEnabled = true }
                        }
                    }
    }

    private fun fmtAmount(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
}
