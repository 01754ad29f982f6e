/*
 * Adds or updates an expense and reads the reply or error body as JSON. On success it closes the
 * dialog, reloads and may open the print page; otherwise it toasts the server's message.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.ExpenseItem
import kotlin.jvm.internal.Ref

internal suspend fun ExpensesFragment.saveExpense(item: ExpenseItem?, data: JsonObject, dialog: AlertDialog, ctx: Context, print: Boolean, busy: Ref.BooleanRef) {
    try {
        val res = if (item == null) ApiClient.get().addExpense(data) else ApiClient.get().updateExpense(item.id, data)
        // A missing or unparsable error body becomes an empty object, so the lookups below find
        // nothing.
        val j = res.body() ?: try { (JsonParser().parse(res.errorBody()?.string() ?: "{}")).asJsonObject } catch (_: Exception) { JsonObject() }
        if (res.isSuccessful) {
            dialog.dismiss()
            Toast.makeText(ctx, if (item == null) "تم حفظ المصروف" else "تم حفظ التعديل", Toast.LENGTH_SHORT).show()
            // Uses the server's returned id, falling back to the edited item's id on updates.
            val newId = j.get("id")?.takeIf { !it.isJsonNull }?.asInt ?: item?.id
            this.load()
            if (print && newId != null) (main())?.openWebPage("/expenses/$newId/print", "🧾 سند صرف")
        } else {
            val msg = j.get("message")?.takeIf { !it.isJsonNull }?.asString
            Toast.makeText(ctx, msg ?: "تعذّر الحفظ (${res.code()})", Toast.LENGTH_LONG).show()
        }
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) {
        Toast.makeText(ctx, "خطأ في الاتصال", Toast.LENGTH_SHORT).show()
    } finally {
        // Resets the shared busy flag on every exit, including cancellation.
        busy.element = false
    }
}
