/*
 * Checks three password fields and, if every check passes, sends the current and new password to
 * the server, then shows the outcome as a toast. The checks run in order: the current password is
 * not empty, the new one has at least 4 characters, and the confirmation matches. The first check
 * that fails shows its message and stops.
 */
package com.mimetia.sos.ui.screens

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.api.ApiClient
import kotlinx.coroutines.launch

/** Change the signed-in user's password (≥4 chars, confirmed). */
private class PasswordSubmit(
    private val newField: EditText,
    private val currentField: EditText,
    private val fragment: MyProfileFragment,
    private val confirmField: EditText,
) : () -> Unit {
    override fun invoke() {
        val np = newField.text.toString()
        if (currentField.text.isEmpty()) { fragment.toast("أدخل كلمة المرور الحالية"); return }
        if (np.length < 4) { fragment.toast("كلمة المرور الجديدة قصيرة (4 أحرف على الأقل)"); return }
        if (np != confirmField.text.toString()) { fragment.toast("تأكيد كلمة المرور غير مطابق"); return }
        // The request runs in the view lifecycle scope, so it is cancelled if the fragment's view
        // is destroyed.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                val api = ApiClient.get()
                val resp = api.changePassword(
                    ApiClient.json("old_password" to currentField.text.toString(), "new_password" to np))
                if (resp.isSuccessful) {
                    fragment.toast("✅ تم تغيير كلمة المرور")
                    // The fields are cleared only on success, so a failed attempt keeps what the
                    // user typed for a retry.
                    currentField.setText(""); newField.setText(""); confirmField.setText("")
                } else fragment.toast("❌ " + ApiClient.errorMessage(resp, "تعذّر تغيير كلمة المرور"))
            } catch (_: Exception) {
                // Any thrown exception, such as a network failure, shows one generic message; a
                // non-2xx reply is handled above with the server's error text.
                fragment.toast("تعذّر الاتصال بالسيرفر")
            }
        }
    }
}
