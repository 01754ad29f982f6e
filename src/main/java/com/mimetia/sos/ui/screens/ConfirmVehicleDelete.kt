package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.Toast

import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.VehicleStat

/**
 * Body of the deletion confirmation: deletes the vehicle through the API and
 * reloads the list on success.
 *
 * @param v the vehicle to delete.
 * @param ctx the [Context] for the toasts.
 * @param fragment the fragment whose [VehiclesFragment.load] reloads the list on
 * a successful delete.
 */
internal suspend fun confirmVehicleDelete(
    v: VehicleStat,
    ctx: Context,
    fragment: VehiclesFragment,
) {
    // Any exception from getting the client or making the call ends here as a connection-error
    // toast and is not rethrown.
    try {
        val resp = ApiClient.get().deleteVehicle(v.id)
        Toast.makeText(ctx, if (resp.isSuccessful) "تم الحذف" else "تعذّر الحذف", Toast.LENGTH_SHORT).show()
        // The list reloads only on a successful response; after a failed delete it stays as shown.
        if (resp.isSuccessful) fragment.load()
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        Toast.makeText(ctx, "خطأ في الاتصال", Toast.LENGTH_SHORT).show()
    }
}
