/*
 * Deletes an expense through the API, toasts the outcome, and reloads the list only after a
 * successful delete.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.Toast
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.ExpenseItem

internal suspend fun ExpensesFragment.deleteExpenseAndReload(item: ExpenseItem, ctx: Context) {
    try {
        val res = ApiClient.get().deleteExpense(item.id)
        Toast.makeText(
            ctx,
            if (res.isSuccessful) "تم الحذف" else "تعذّر الحذف (${res.code()})",
            Toast.LENGTH_SHORT
        ).show()
        // A failed delete leaves the list unreloaded; the toast above already shows the HTTP code.
        if (res.isSuccessful) this.load()
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) {
        // Cancellation is rethrown first, so this toast appears for every other exception, such as
        // a network failure.
        Toast.makeText(ctx, "خطأ في الاتصال", Toast.LENGTH_SHORT).show()
    }
}
