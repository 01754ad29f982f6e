/*
 * Confirms and then deletes one payment, reloading the patient's accounting view when the server
 * accepts the deletion. The class is a () -> Unit so it can be handed over directly as a callback.
 * invoke only shows the dialog, and nothing is sent until the delete button is pressed.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Payment
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

internal class PaymentDeleteAction(
    private val ctx: Context,
    private val pay: Payment,
    private val fragment: AccountingFragment
) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(ctx)
            .setTitle(Tr.t("حذف الدفعة؟"))
            .setMessage(Tr.t("${pay.amount.toInt()} ₪ — لا يمكن التراجع"))
            .setPositiveButton(Tr.t("حذف")) { _, _ ->
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    // Runs in the view lifecycle scope, so the request is cancelled if the view is
                    // destroyed. A thrown error, such as no connection, shows a generic toast
                    // instead of a status code.
                    try {
                        val api = ApiClient.get()
                        val res = api.deletePayment(pay.id)
                        Toast.makeText(ctx, Tr.t(if (res.isSuccessful) "تم حذف الدفعة" else "تعذّر الحذف (${res.code()})"), Toast.LENGTH_SHORT).show()
                        // The reload runs only on success and needs the view to still exist, since
                        // requireView throws otherwise.
                        if (res.isSuccessful) fragment.loadPatientAccounting(fragment.requireView(), fragment.requireView().findViewById(R.id.formContainer))
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, Tr.t("خطأ في الاتصال"), Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"), null).show()
    }
}
