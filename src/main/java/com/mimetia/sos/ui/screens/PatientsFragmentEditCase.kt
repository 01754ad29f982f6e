/*
 * Fetches a patient by id and opens its form through MainActivity, showing a toast instead when
 * the body is null or the call fails.
 */
package com.mimetia.sos.ui.screens

import com.mimetia.sos.data.api.ApiClient

suspend fun PatientsFragment.editCase(id: Int) {
    try {
        val api = ApiClient.get()
        val res = api.getPatient(id)
        val p = res.body()
        if (p != null) {
            (activity as? MainActivity)?.openPatientForm(p)
        } else {
            toast("تعذّر تحميل بيانات الحالة")
        }
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) {
        toast("تعذّر الاتصال بالسيرفر")
    }
}
