/*
 * Asks the user to confirm deleting one payment, and only the positive button sends the delete
 * request. The result is reported in a toast, and on success the fragment's patient accounting is
 * reloaded into its form container.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Payment
import kotlinx.coroutines.launch

// حذف دفعة — تأكيد ثم طلب للباك-إند
internal class AccountingFragmentConfirmDelete(
    private val context: Context,
    private val payment: Payment,
    private val fragment: AccountingFragment
) : Function0<Unit> {
    override operator fun invoke() {
        AlertDialog.Builder(context).setTitle("حذف الدفعة؟").setMessage("${payment.amount.toInt()} ₪ — لا يمكن التراجع")
            .setPositiveButton("حذف") { _, _ ->
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().deletePayment(payment.id)
                        Toast.makeText(
                            context,
                            if (r.isSuccessful) "تم حذف الدفعة" else "تعذّر الحذف (${r.code()})",
                            Toast.LENGTH_SHORT
                        ).show()
                        if (r.isSuccessful) fragment.loadPatientAccounting(fragment.requireView(), fragment.requireView().findViewById(R.id.formContainer))
                    } catch (e: Exception) {
                        // Rethrowing cancellation lets the coroutine stop normally instead of
                        // showing a connection-error toast.
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        Toast.makeText(context, "خطأ في الاتصال", Toast.LENGTH_SHORT).show()
                    }
                }
            }.setNegativeButton("إلغاء", null).show()
    }
}
