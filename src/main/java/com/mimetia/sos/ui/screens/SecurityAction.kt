/*
 * Runs one server call on behalf of SecurityFragment and reports the result. On success it shows a
 * toast and reloads the fragment. On an HTTP error it shows a dialog with the server's message or
 * else the status code. Any exception gives a connection-failure toast.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog

import com.google.gson.JsonObject
import com.mimetia.sos.utils.Tr

import retrofit2.Response

/** ينفّذ إجراء أمنيّاً واحداً ويُظهر الخطأ الحقيقي من السيرفر في حوار. */
internal class SecurityAction(
    private val fragment: SecurityFragment,
    private val okMsg: String,
    private val call: suspend () -> Response<JsonObject>
) {
    /**
     * Must run inside a coroutine because the call it wraps suspends.
     */
    suspend fun execute() {
        try {
            val resp = call()
            if (resp.isSuccessful) {
                // Reloads only after success so the screen reflects the change the call made.
                fragment.toast("✅ $okMsg"); fragment.load()
            } else {
                // Uses msgOf's text when it returns one, otherwise a generic message carrying
                // resp.code().
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle(Tr.t("تعذّر التنفيذ"))
                    .setMessage(fragment.msgOf(resp) ?: Tr.t("خطأ (${resp.code()})"))
                    .setPositiveButton(Tr.t("حسنًا"), null).show()
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) {
            // Any exception, including ones thrown by toast or load after a successful call, ends
            // up in this toast.
            fragment.toast(Tr.t("❌ تعذّر الاتصال بالسيرفر"))
        }
    }
}
