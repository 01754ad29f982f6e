/*
 * Checks a three-field password form and, only when every check passes, posts the current and new
 * passwords to the server. The fields are taken in the order new, current, (fragment), confirmation,
 * and each outcome is reported to the user through a fragment toast.
 */
package com.mimetia.sos.ui.screens

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

internal class PasswordChangeAction(private val newPassword: EditText, private val currentPassword: EditText, private val fragment: MyProfileFragment, private val confirmPassword: EditText) : Function0<Unit>{
    override fun invoke(){
        val n = newPassword.text.toString()
        // Checks run in order and only the first failure is shown, so an empty current field with
        // a 2-character new password reports just the missing current password.
        when {
            currentPassword.text.isEmpty() -> fragment.toast( Tr.t("أدخل كلمة المرور الحالية"))
            n.length < 4 -> fragment.toast( Tr.t("كلمة المرور الجديدة قصيرة (4 أحرف على الأقل)"))
            n != confirmPassword.text.toString() -> fragment.toast( Tr.t("تأكيد كلمة المرور غير مطابق"))
            else -> fragment.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val r = ApiClient.get().changePassword(ApiClient.json(
                        "old_password" to currentPassword.text.toString(), "new_password" to n))
                    if (r.isSuccessful) {
                        fragment.toast( Tr.t("✅ تم تغيير كلمة المرور"))
                        // Fields are cleared only on success, so a rejected attempt keeps the
                        // typed values.
                        currentPassword.setText(""); newPassword.setText(""); confirmPassword.setText("")
                    } else fragment.toast( "❌ " + ApiClient.errorMessage(r, Tr.t("تعذّر تغيير كلمة المرور")))
                } catch (_: Exception) { fragment.toast( Tr.t("تعذّر الاتصال بالسيرفر")) }
            }
        }
    }
}
