/*
 * Saves the edited profile card and branches on the reply: an error toast on failure, a re-render
 * when fields are still missing, and completion handling otherwise.
 */
package com.mimetia.sos.ui.screens

import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.Tr

suspend fun saveProfile(body: JsonObject, fragment: MyProfileFragment, wasLocked: Boolean) {
    try {
        val r = ApiClient.get().saveProfileCard(body)
        val d = r.body()
        if (!r.isSuccessful || d == null) {
            fragment.toast(  "❌ " + ApiClient.errorMessage(r))
            return
        }
        // A non-empty missing list means the save went through but the card is incomplete, so
        // completion is never signalled even when wasLocked is true.
        val missing = fragment.list(d, "missing")
        if (missing.isNotEmpty()) {
            fragment.toast( Tr.t("تم الحفظ — ما زال ناقصًا: " + missing.joinToString("، ")))
            fragment.render(d)
            return
        }
        fragment.toast( Tr.t(if (wasLocked)
            "✅ اكتملت بطاقتك — تم تفعيل حسابك" else "✅ تم الحفظ"))
        if (wasLocked) (fragment.activity as? MainActivity)?.onProfileCompleted()
        else fragment.render(d)
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) {
        fragment.toast( Tr.t("تعذّر الاتصال بالسيرفر"))
    } finally {
        // Runs on every path, early returns included, so busy is always reset.
        fragment.busy = false
    }
}
