/*
 * Checks a three-field password form and, only when every check passes, posts the current and new
 * passwords to the server. n1 holds the new password, n2 its confirmation and o the current one,
 * and each outcome is reported to the user through a fragment toast.
 */
package com.mimetia.sos.ui.screens

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.launch

internal class PasswordChangeAction(private val n1: EditText, private val o: EditText, private val fragment: MyProfileFragment, private val n2: EditText) : Function0<Unit>{
    override fun invoke(){
        val n = n1.text.toString()
        // Checks run in order and only the first failure is shown, so an empty current field with
        // a 2-character new password reports just the missing current password.
        when {
            o.text.isEmpty() -> fragment.toast( Tr.t("أدخل كلمة المرور الحالية"))
            n.length < 4 -> fragment.toast( Tr.t("كلمة المرور الجديدة قصيرة (4 أحرف على الأقل)"))
            n != n2.text.toString() -> fragment.toast( Tr.t("تأكيد كلمة المرور غير مطابق"))
            else -> fragment.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val r = ApiClient.get().changePassword(ApiClient.json(
                        "old_password" to o.text.toString(), "new_password" to n))
                    if (r.isSuccessful) {
                        fragment.toast( Tr.t("✅ تم تغيير كلمة المرور"))
                        // Fields are cleared only on success, so a rejected attempt keeps the
                        // typed values.
                        o.setText(""); n1.setText(""); n2.setText("")
                    } else fragment.toast( "❌ " + ApiClient.errorMessage(r, Tr.t("تعذّر تغيير كلمة المرور")))
                } catch (_: Exception) { fragment.toast( Tr.t("تعذّر الاتصال بالسيرفر")) }
            }
        }
    }
}
