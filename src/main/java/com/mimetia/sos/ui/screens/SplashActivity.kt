package com.mimetia.sos.ui.screens

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Splash screen that routes the user once. With no saved session it opens login. With a session it
 * checks the device, the lockdown state and the subscription, then opens the lockdown,
 * subscription or main screen.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val session = SessionManager(this)

        // The routing is posted to the main looper 500 ms after onCreate, so the splash layout is
        // shown first. Every branch ends in startActivity plus finish, so the splash never stays
        // on the back stack.
        Handler(Looper.getMainLooper()).postDelayed({
            when {
                // isLoggedIn decides between the server checks and a direct jump to login.
                session.isLoggedIn -> {
                    // ✅ فقط init — بدون API call
                    ApiClient.init(
                        session.baseUrl,
                        session.token,
                        session.deviceId
                    )

                    // ✅ افحص الحالة من /device/status مع timeout قصير جداً
                    lifecycleScope.launch {
                        // The whole check sequence gets 4 s in total. The block returns "left"
                        // when it has already opened another screen and "main" otherwise. A
                        // timeout gives null, which the check below treats like "main". For
                        // example, the device call can take up to 3 s, and a slow lockdown call
                        // after it can push the total past 4 s, so the app opens MainActivity.
                        val shouldGoMain = withTimeoutOrNull(4000L) {
                            // This outer catch swallows failures from the lockdown request or from
                            // reading the session, so those paths still fall through to "main".
                            try {
                                // ✅ استخدم /device/status
                                val deviceStatus = withContext(Dispatchers.IO) {
                                    try {
                                        // A separate short-lived client with 3 s connect, read and
                                        // whole-call limits keeps this single request well inside
                                        // the 4 s budget.
                                        val client = okhttp3.OkHttpClient.Builder()
                                            .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                                            .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                                            .callTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                                            .build()
                                        // Trimming trailing slashes stops the path from being
                                        // joined with a double slash. The session token and device
                                        // id identify the caller, and the model and brand describe
                                        // the hardware.
                                        val req = okhttp3.Request.Builder()
                                            .url("${session.baseUrl.trimEnd('/')}/api/mobile/device/status")
                                            .header("X-Auth-Token", session.token)
                                            .header("X-Device-ID",  session.deviceId)
                                            .header("X-Device-Model", android.os.Build.MODEL)
                                            .header("X-Device-Brand", android.os.Build.BRAND)
                                            .build()
                                        // execute() blocks, which is why this runs on
                                        // Dispatchers.IO. Non-2xx responses are still parsed. An
                                        // empty body becomes "{}", and a missing "blocked" key
                                        // reads as false. Network or JSON errors make deviceStatus
                                        // null, which also counts as not blocked.
                                        val resp = client.newCall(req).execute()
                                        org.json.JSONObject(resp.body?.string() ?: "{}")
                                    } catch (_: Exception) { null }
                                }

                                // إذا device محظور — LockdownActivity فوراً
                                if (deviceStatus?.optBoolean("blocked") == true) {
                                    // optString returns the translated default when the response
                                    // has no "reason" key.
                                    val reason = deviceStatus.optString(
                                        "reason", Tr.t("تم حظر هذا الجهاز")
                                    )
                                    // Logging out before the lockdown screen opens makes the next
                                    // launch take the LoginActivity branch.
                                    session.logout()
                                    startActivity(
                                        Intent(this@SplashActivity, com.mimetia.sos.ui.screens.LockdownActivity::class.java).apply {
                                            putExtra("reason", reason)
                                            putExtra("type", "security")
                                            putExtra("device", true)
                                            // NEW_TASK with CLEAR_TASK empties the task, so Back
                                            // cannot return to the splash screen or to an older
                                            // screen.
                                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        }
                                    )
                                    finish()
                                    // "left" stops the code after the timeout block from also
                                    // starting MainActivity.
                                    return@withTimeoutOrNull "left"
                                }

                                // ✅ افحص الحالة العامة — ApiClient الآن مُهيّأ
                                val status = ApiClient.get().getLockdownStatus()
                                // body() is null for an unsuccessful response. That matches
                                // neither branch below, so the result is "main".
                                val body   = status.body()

                                when {
                                    body?.locked == true -> {
                                        val reason = body.reason ?: ""
                                        // ✅ type من كلمات reason المترجمة عبر Tr
                                        val financialWords  = listOf(Tr.t("مالي"), Tr.t("اشتراك"), Tr.t("دفع"), Tr.t("فاتورة"))
                                        val securityWords   = listOf(Tr.t("أمن"), Tr.t("اختراق"), Tr.t("مشبوه"), Tr.t("أمني"))
                                        val maintenanceWords = listOf(Tr.t("تحديث"), Tr.t("صيانة"), Tr.t("تقني"))
                                        // The keyword groups are tested in order and the first
                                        // match wins. A reason containing both a financial word
                                        // and a security word is therefore typed "financial". A
                                        // reason that matches nothing is "general".
                                        val type = when {
                                            financialWords.any { reason.contains(it) }   -> "financial"
                                            securityWords.any { reason.contains(it) }    -> "security"
                                            maintenanceWords.any { reason.contains(it) } -> "maintenance"
                                            else -> "general"
                                        }
                                        startActivity(
                                            Intent(this@SplashActivity, com.mimetia.sos.ui.screens.LockdownActivity::class.java).apply {
                                                putExtra("reason", reason)
                                                putExtra("type", type)
                                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            }
                                        )
                                        finish()
                                        return@withTimeoutOrNull "left"
                                    }
                                    // This branch covers a response that is present but not
                                    // locked. Subscription and maintenance fields are cached in
                                    // the session for later screens, with null values stored as ""
                                    // or 0.
                                    body != null -> {
                                        session.subExpired = body.subExpired
                                        session.subEndDate = body.subEndDate ?: ""
                                        session.subDaysLeft = body.subDaysLeft ?: 0
                                        session.maintenance = body.maintenance
                                        session.maintenanceMsg = body.maintenanceMsg ?: ""
                                        // ✅ اشتراك منتهي — الأدمن يرى صفحة التجديد
                                        if (body.subExpired && session.user?.isAdmin == true) {
                                            // Only an admin with an expired subscription is sent
                                            // here. Other users with an expired subscription
                                            // continue to MainActivity. The extras are read back
                                            // from the session values written just above.
                                            startActivity(
                                                Intent(this@SplashActivity, SubscriptionExpiredActivity::class.java).apply {
                                                    putExtra("end_date", session.subEndDate)
                                                    putExtra("days_left", session.subDaysLeft)
                                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                }
                                            )
                                            finish()
                                            return@withTimeoutOrNull "left"
                                        }
                                    }
                                    // null = لا توجد بيانات — ادخل MainActivity بصمت
                                }
                            } catch (_: Exception) {}
                            "main"
                        }
                        // Both "main" and a timeout (null) lead to MainActivity. This intent
                        // carries no task-clearing flags, unlike the lockdown and subscription
                        // intents.
                        if (shouldGoMain != "left") {
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            finish()
                        }
                    }
                }
                else -> {
                    // With no saved session, no network request is made.
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
        }, 500)
    }
}
