/*
 * Builds the payment section of the accounting screen: an amount field prefilled with the
 * remaining balance, a method spinner, an optional note, quick-fill buttons and a save button.
 * Saving maps the spinner label to an API method code and posts the payment through ApiClient in a
 * coroutine tied to the fragment's view lifecycle. On success it asks the fragment to reload its
 * accounting data into formContainer, and on failure it shows the exception message.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper

import kotlinx.coroutines.launch

/**
 * Payment form for the accounting screen
 */
class PaymentFormBuilder(
    private val helper: FormHelper,
    private val ctx: Context,
    private val remaining: Double,
    private val fragment: AccountingFragment
) {
    operator fun invoke(formContainer: LinearLayout) {
        // The prefill truncates toward zero, so a remaining balance of 150.75 shows 150, and the
        // numeric input type accepts digits only.
        val amountField = helper.field(ctx, "المبلغ ₪", remaining.toInt().toString(), android.text.InputType.TYPE_CLASS_NUMBER)
        val methodSpinner = helper.spinner(ctx, listOf("💵 كاش", "🏦 بنكي", "🛡️ تأمين", "📝 شيك"))
        val noteField = helper.field(ctx, "ملاحظة (اختياري)", "")

        formContainer.addView(amountField)
        formContainer.addView(methodSpinner)
        formContainer.addView(noteField)

        val btnRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, 8) }
        }
        // Full and half of the balance; with 150.75 the half button reads 75 and fills 75, because
        // both the label and the click handler truncate 75.375.
        val btnPairs = listOf(
            "كامل ${remaining.toInt()}₪" to remaining,
            "نصف ${(remaining/2).toInt()}₪" to remaining / 2
        )
        btnPairs.forEach { (label, amount) ->
            val btn = MaterialButton(ctx).apply {
                text = label
                textSize = 11f
                setTextColor(Color.parseColor("#6B7280"))
                setBackgroundColor(Color.parseColor("#F4F6F9"))
                cornerRadius = 20
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, 0, 8, 0) }
                setOnClickListener { amountField.setText(amount.toInt().toString()) }
            }
            btnRow.addView(btn)
        }
        formContainer.addView(btnRow)

        val saveBtn = MaterialButton(ctx).apply {
            text = "💾 حفظ الدفعة"
            textSize = 14f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#15803D"))
            cornerRadius = 28
            layoutParams = LinearLayout.LayoutParams(-1, 130).apply { setMargins(0, 8, 0, 0) }
        }
        formContainer.addView(saveBtn)

        saveBtn.setOnClickListener {
            // Empty or unparsable text makes the tap do nothing, and no message is shown.
            val amt = amountField.text.toString().toDoubleOrNull() ?: return@setOnClickListener
            // Keys must match the spinner labels exactly; an unmatched label falls back to cash.
            val methodMap = mapOf("💵 كاش" to "cash", "🏦 بنكي" to "bank", "🛡️ تأمين" to "insurance", "📝 شيك" to "check")
            val method = methodMap[methodSpinner.selectedItem.toString()] ?: "cash"
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val api = ApiClient.get()
                    val body = ApiClient.json("amount" to amt, "method" to method, "notes" to noteField.text.toString())
                    api.addPayment(fragment.patientId, body)
                    Toast.makeText(ctx, "✅ تم تسجيل الدفعة", Toast.LENGTH_SHORT).show()
                    // Reloading through the fragment rebuilds the accounting screen, so the new
                    // balance replaces the prefilled values shown here.
                    fragment.loadPatientAccounting(fragment.requireView(), fragment.requireView().findViewById(R.id.formContainer))
                } catch (e: Exception) { Toast.makeText(ctx, "خطأ: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
