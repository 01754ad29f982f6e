/*
 * Records a waiver as a payment of the full remaining balance with method "waive", then reloads
 * the fragment's accounting view. Being suspend, it must be called from a coroutine.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.EditText
import android.widget.Toast

import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.Tr
import kotlin.coroutines.cancellation.CancellationException

suspend fun submitWaiver(
    fragment: AccountingFragment,
    remaining: Double,
    etReason: EditText,
    ctx: Context
) {
    try {
        // If the reason is empty, a fixed default note is sent instead, so notes is never empty.
        ApiClient.get().addPayment(
            fragment.patientId,
            ApiClient.json(
                "amount" to remaining,
                "method" to "waive",
                "notes" to (etReason.text.toString().ifEmpty { "إعفاء إنساني" })
            )
        )
        Toast.makeText(ctx, Tr.t("✅ تم الإعفاء"), Toast.LENGTH_SHORT).show()
        fragment.loadPatientAccounting(fragment.requireView(), fragment.requireView().findViewById(R.id.formContainer))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure, from the request or from the reload, is shown only as a short toast with
        // the exception message.
        Toast.makeText(ctx, Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
    }
}
