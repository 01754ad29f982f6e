/*
 * Deletes a case on the server by its row id, shows a toast with the result, and reloads only when
 * the response is successful.
 */
package com.mimetia.sos.ui.screens

import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.PtRow

suspend fun PatientsFragment.deleteCase(r: PtRow) {
    try {
        val api = ApiClient.get()
        val res = api.deletePatient(r.id)
        if (res.isSuccessful) {
            toast("✅ تم حذف الحالة")
            reload()
        } else {
            toast("❌ تعذّر الحذف (${res.code()})")
        }
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) {
        toast("❌ تعذّر الاتصال بالسيرفر")
    }
}
