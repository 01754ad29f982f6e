/*
 * Runs a suspending security request: on success it shows a toast and calls load(); otherwise it
 * shows an alert with msgOf's text, or the HTTP code when that is null.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import com.google.gson.JsonObject
import retrofit2.Response

/**
 * تنفيذ إجراء أمني ومعالجة الاستجابة.
 */
private suspend fun SecurityFragment.securityAct(
    call: suspend () -> Response<JsonObject>,
    okMsg: String,
) {
    try {
        val r = call()
        if (r.isSuccessful) { toast("✅ $okMsg"); load() }
        else AlertDialog.Builder(requireContext())
            .setTitle("تعذّر التنفيذ")
            .setMessage(msgOf(r) ?: "خطأ (${r.code()})")
            .setPositiveButton("حسنًا", null).show()
    } catch (_: Exception) {
        // Any exception thrown by the call is caught here and shows a connection-failure toast
        // instead of an alert.
        toast("❌ تعذّر الاتصال بالسيرفر")
    }
}
