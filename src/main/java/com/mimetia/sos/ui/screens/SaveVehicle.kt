package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.VehicleStat

import kotlin.jvm.internal.Ref

/**
 * Body of the editor dialog's save button: create-or-update via the API and a
 * toast.
 *
 * @param v the vehicle being edited, or null when adding a new one. On a
 * successful save the editor is dismissed, [fragment]'s list reloaded, and a
 * create-vs-edit toast shown; on failure a "تعذّر الحفظ" toast with the HTTP code.
 * @param body the JSON payload to send.
 * @param dlg the editor dialog to dismiss on success.
 * @param ctx the editor's [Context] for the toasts.
 * @param fragment the fragment whose [VehiclesFragment.load] reloads the list on
 * a successful save.
 * @param busy the dialog's save-in-flight guard, always reset when done.
 */
internal suspend fun saveVehicle(
    v: VehicleStat?,
    body: JsonObject,
    dlg: AlertDialog,
    ctx: Context,
    fragment: VehiclesFragment,
    busy: Ref.BooleanRef,
) {
    // The outer finally clears busy on every exit (success, HTTP error or thrown exception), so
    // another save can start afterwards.
    try {
        try {
            val api = ApiClient.get()
            // A null v creates a new vehicle; otherwise the same body updates v.id.
            val resp = if (v == null) api.createVehicle(body) else api.updateVehicle(v.id, body)
            if (resp.isSuccessful) {
                // The editor is dismissed only on success, so after a failed save it stays open
                // with its input for another try.
                dlg.dismiss()
                Toast.makeText(ctx, if (v == null) "تمت إضافة السيارة" else "تم حفظ التعديل",
                    Toast.LENGTH_SHORT).show()
                fragment.load()
            } else {
                // The toast shows the HTTP status code, for example "(422)".
                Toast.makeText(ctx, "تعذّر الحفظ (${resp.code()})", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Toast.makeText(ctx, "خطأ في الاتصال", Toast.LENGTH_SHORT).show()
        }
    } finally {
        busy.element = false
    }
}
