/*
 * Builds the waiver section of the accounting screen: a reason field with a default text and a
 * button showing the remaining balance. The button opens a confirmation dialog, and only its
 * positive button posts a payment with method "waive" for the whole remaining amount. After that
 * it reloads the fragment's accounting view in the same way as the payment form.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper

import kotlinx.coroutines.launch

/**
 * Waive (humanitarian) form for the accounting screen
 */
class WaiveFormBuilder(
    private val helper: FormHelper,
    private val ctx: Context,
    private val remaining: Double,
    private val fragment: AccountingFragment
) {
    operator fun invoke(formContainer: LinearLayout) {
        val reasonField = helper.field(ctx, "سبب الإعفاء", "إعفاء إنساني")
        formContainer.addView(reasonField)

        val waiveBtn = MaterialButton(ctx).apply {
            text = "💙 إعفاء ${remaining.toInt()} ₪"
            textSize = 14f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#6D28D9"))
            cornerRadius = 28
            layoutParams = LinearLayout.LayoutParams(-1, 130).apply { setMargins(0, 8, 0, 0) }
        }
        formContainer.addView(waiveBtn)

        waiveBtn.setOnClickListener {
            AlertDialog.Builder(ctx)
                .setTitle("إعفاء إنساني")
                .setMessage("تأكيد إعفاء ${remaining.toInt()} ₪ لهذا المريض؟")
                .setPositiveButton("تأكيد") { _, _ ->
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            val api = ApiClient.get()
                            // The untruncated remaining is sent, while the button and dialog show
                            // the truncated value; a cleared reason falls back to the default
                            // note.
                            val body = ApiClient.json("amount" to remaining, "method" to "waive", "notes" to reasonField.text.toString().ifEmpty { "إعفاء إنساني" })
                            api.addPayment(fragment.patientId, body)
                            Toast.makeText(ctx, "✅ تم الإعفاء", Toast.LENGTH_SHORT).show()
                            fragment.loadPatientAccounting(fragment.requireView(), fragment.requireView().findViewById(R.id.formContainer))
                        } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, "خطأ: ${e.message}", Toast.LENGTH_SHORT).show() }
                    }
                }
                .setNegativeButton("إلغاء", null)
                .show()
        }
    }
}
