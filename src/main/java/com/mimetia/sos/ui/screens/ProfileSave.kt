/*
 * Posts a profile-card payload and reacts to the reply. It shows a toast and then either redraws
 * the fragment or, for a locked account that is now complete, notifies MainActivity. save() must
 * run in a coroutine. Its finally block always clears fragment.busy, whether the call succeeds,
 * fails or throws.
 */
package com.mimetia.sos.ui.screens

import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import retrofit2.Response

/** Sends the profile-card payload and routes the result (missing / lock / done). */
private class ProfileSave(
    private val body: JsonObject,
    private val fragment: MyProfileFragment,
    private val wasLocked: Boolean,
) {
    suspend fun save() {
        try {
            val r = ApiClient.get().saveProfileCard(body)
            handle(r)
        } catch (_: Exception) {
            fragment.toast("تعذّر الاتصال بالسيرفر")
        } finally {
            fragment.busy = false
        }
    }

    private fun handle(r: Response<JsonObject>) {
        val j = r.body()
        when {
            r.isSuccessful && j != null -> {
                // Missing fields take priority: while any field is still missing, the card is
                // redrawn even if the account was locked.
                val missing = fragment.list(j, "missing")
                when {
                    missing.isNotEmpty() -> {
                        fragment.toast("تم الحفظ — ما زال ناقصًا: " + missing.joinToString("، "))
                        fragment.render(j)
                    }
                    // With nothing missing, a locked account goes to MainActivity instead of a
                    // redraw; the safe cast skips this if the host activity is another type.
                    wasLocked -> {
                        fragment.toast("✅ اكتملت بطاقتك — تم تفعيل حسابك")
                        val main = fragment.activity as? MainActivity
                        main?.onProfileCompleted()
                    }
                    else -> {
                        fragment.toast("✅ تم الحفظ")
                        fragment.render(j)
                    }
                }
            }
            else -> fragment.toast("❌ " + ApiClient.errorMessage(r))
        }
    }
}
