/*
 * Sends an edited payment's amount, method and notes to the server and reports the outcome in a
 * toast. After a successful update it reloads the patient accounting screen so the list reflects
 * the change.
 */
package com.mimetia.sos.ui.screens

import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Payment
import com.mimetia.sos.utils.Tr
import kotlin.Pair

suspend fun editPaymentSave(
    pay: Payment,
    newAmount: Double,
    methods: List<Pair<String, String>>,
    spMethod: Spinner,
    etNotes: EditText,
    ctx: android.content.Context,
    fragment: AccountingFragment,
) {
    try {
        val resp = ApiClient.get().updatePayment(pay.id, ApiClient.json(
            "amount" to newAmount,
            "method" to methods[spMethod.selectedItemPosition].first,
            "notes"  to etNotes.text.toString()))
        Toast.makeText(ctx, Tr.t(if (resp.isSuccessful) "تم حفظ التعديل" else "تعذّر الحفظ (${resp.code()})"), Toast.LENGTH_SHORT).show()
        if (resp.isSuccessful) fragment.view?.let { v -> fragment.loadPatientAccounting(v, v.findViewById(R.id.formContainer)) }
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { Toast.makeText(ctx, Tr.t("خطأ في الاتصال"), Toast.LENGTH_SHORT).show() }
}
