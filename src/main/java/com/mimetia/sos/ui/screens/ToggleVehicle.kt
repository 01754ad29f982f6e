package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.Toast

import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.VehicleStat

/**
 * Body of the vehicle status toggle: sends the flipped active flag through the
 * API and reloads the list on success.
 *
 * @param v the vehicle whose flag is flipped; `is_active` is set to `!v.isActive`.
 * @param ctx the [Context] for the toasts.
 * @param fragment the fragment whose [VehiclesFragment.load] reloads the list on
 * a successful toggle.
 */
internal suspend fun toggleVehicle(
    v: VehicleStat,
    ctx: Context,
    fragment: VehiclesFragment,
) {
    try {
        val api = ApiClient.get()
        // The body carries only is_active: an active vehicle sends false, an inactive one sends
        // true.
        val body = JsonObject().apply { addProperty("is_active", !v.isActive) }
        val resp = api.updateVehicle(v.id, body)
        // The success message follows the state before the flip, so an active vehicle gets the
        // deactivated message.
        Toast.makeText(ctx, if (resp.isSuccessful) (if (v.isActive) "تم إيقاف السيارة" else "تم تفعيل السيارة") else "تعذّر التعديل", Toast.LENGTH_SHORT).show()
        // v itself is never changed here; only the reload brings the new state into the list.
        if (resp.isSuccessful) fragment.load()
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        Toast.makeText(ctx, "خطأ في الاتصال", Toast.LENGTH_SHORT).show()
    }
}
