/*
 * Builds and posts the incoming-call alert and opens the call screen. showIncoming reads the call
 * id and caller fields from a data map and creates three PendingIntents (open, answer, reject)
 * whose request codes come from notifId. It then posts a CallStyle notification, or one with plain
 * action buttons, on the channel that ensureChannel creates once. Last, it always launches
 * CallActivity directly. cancel clears the same notification, because it uses the same notifId
 * mapping.
 */
package com.mimetia.sos.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.mimetia.sos.R
import com.mimetia.sos.services.CallActionReceiver
import com.mimetia.sos.ui.screens.CallActivity

/** إشعار المكالمة الواردة:
 *  - بشاشة كاملة فوق القفل.
 *  - قناة بصوت نداء وأنماط رنين خاصة بها.
 *  - CallStyle يعرض (رفض / رد) مباشرة.
 *  - إن لم تتوفر الشاشة الكاملة يُقدَّم بديل يعرض الأزرار. */
object CallAlerts {

    private const val CHANNEL_ID = "calls_v1"

    /**
     * Maps a call id into one notification id range, so showIncoming and cancel agree on the id.
     * For example, callId 123456 gives 123456 % 100000 = 23456, so the id is 823456. showIncoming
     * uses id*2, id*2+1 and id+2 as request codes, so its three PendingIntents don't replace one
     * another.
     */
    fun notifId(callId: Int) = 800000 + (callId % 100000)

    /**
     * Creates the channel only the first time, because later changes to a channel's sound or
     * vibration are not applied once it exists. It returns the channel id on every API level, so
     * builders can always use it.
     */
    fun ensureChannel(c: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = c.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID, Tr.t("المكالمات الواردة 📞"),
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = Tr.t("مكالمات الطاقم عبر الإنترنت")
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    enableVibration(true)
                    // Android reads this pattern as a delay, then alternating on and off times in
                    // milliseconds: no delay, then three 900 ms buzzes with 600 ms gaps.
                    vibrationPattern = longArrayOf(0, 900, 600, 900, 600, 900)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                nm.createNotificationChannel(ch)
            }
        }
        return CHANNEL_ID
    }

    /**
     * The answer extra is added only when answer is true, so CallActivity sees it only on the
     * answer path. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
     * context such as a receiver or service.
     */
    fun intentFor(c: Context, path: String, answer: Boolean = false, callId: Int = 0) =
        Intent(c, CallActivity::class.java).apply {
            putExtra("path", path)
            putExtra("call_id", callId)
            if (answer) putExtra("answer", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

    fun showIncoming(c: Context, data: Map<String, String>) {
        // Returns without doing anything if call_id is missing or not an integer.
        val callId = data["call_id"]?.toIntOrNull() ?: return
        val id = notifId(callId)

        val openCall = PendingIntent.getActivity(c, id * 2,
            intentFor(c, "/call/$callId", false, callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val answer = PendingIntent.getActivity(c, id * 2 + 1,
            intentFor(c, "/call/$callId?answer=1", true, callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // ✕ رفض مباشر بدون فتح التطبيق
        val rejectAct = Intent(c, CallActionReceiver::class.java).apply {
            action = CallActionReceiver.ACTION_REJECT
            putExtra("call_id", callId)
        }
        val reject = PendingIntent.getBroadcast(c, id + 2, rejectAct,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // A blank name falls back to a translated default. The subtitle joins only the non-blank
        // parts: job "X" with an empty center gives "X", and both parts give "X • Y".
        val name = (data["caller_name"] ?: "").ifBlank { Tr.t("زميل") }
        val sub = listOf(data["caller_job"] ?: "", data["caller_center"] ?: "")
            .filter { it.isNotBlank() }.joinToString(" • ")

        val noti = try {
            // Throwing here sends control to the catch block, so CallStyle is used only when
            // full-screen display is allowed. Any failure while building the CallStyle
            // notification also falls back to plain buttons.
            if (!SosAlerts.fullScreenOk(c)) throw IllegalStateException()
            val person = Person.Builder().setName(name).setImportant(true).build()
            showIncomingBase(c, name, sub, openCall)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, reject, answer))
                .addPerson(person).build()
        } catch (_: Exception) {
            showIncomingBase(c, name, sub, openCall)
                .addAction(0, Tr.t("✕ رفض"), reject)
                .addAction(0, Tr.t("📞 رد"), answer).build()
        }
        // FLAG_INSISTENT repeats the sound until the user acts on the notification or it is
        // removed.
        noti.flags = noti.flags or Notification.FLAG_INSISTENT
        try {
            NotificationManagerCompat.from(c).notify(id, noti)
        } catch (se: SecurityException) {
            // لا إذن إشعارات (أندرويد 13+) — لا نستطيع إظهار إشعار؛ نفتح الشاشة أدناه فقط.
        } catch (ie: IllegalArgumentException) {
            // إن رُفض النموذج الممتد نُعيد المحاولة بنموذج أبسط.
            try {
                NotificationManagerCompat.from(c).notify(id,
                    showIncomingBase(c, name, sub, openCall)
                        .addAction(0, Tr.t("✕ رفض"), reject)
                        .addAction(0, Tr.t("📞 رد"), answer).build()
                        .apply { flags = flags or Notification.FLAG_INSISTENT })
            } catch (_: Exception) { /* آخر حصن: الشاشة الصريحة أدناه */ }
        }

        // الشاشة الصريحة مع الإشعار دائماً: مباشرة في الأمام، وعبر openDirect في الخلفية.
        if (SosAlerts.appVisible) {
            try {
                // Launching directly only while the app is visible. In the background,
                // SosAlerts.openDirect is used instead. Either way the posted notification stays
                // as the other route to the call.
                c.startActivity(intentFor(c, "/call/$callId", false, callId))
            } catch (_: Exception) { /* الإشعار يبقى كبديل */ }
        } else SosAlerts.openDirect(c, intentFor(c, "/call/$callId", false, callId))
    }

    /** نموذج الإشعار الأساسي (المشترك بين الممتد والبسيط كخطة احتياط). */
    private fun showIncomingBase(c: Context, name: String, sub: String, openCall: PendingIntent) =
        NotificationCompat.Builder(c, ensureChannel(c))
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(Tr.t("📞 مكالمة واردة — $name"))
            .setContentText((if (sub.isNotBlank()) "$sub • " else "") + Tr.t("عبر التطبيق"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(Color.parseColor("#16A34A"))
            .setOngoing(true).setAutoCancel(true)
            .setContentIntent(openCall)
            .setFullScreenIntent(openCall, true)
            .setTimeoutAfter(50_000)
            // صوت الرنين على مستوى الإشعار أيضاً إضافة إلى القناة
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

    /**
     * Removes only the notification, using the same id that showIncoming posted with.
     */
    fun cancel(c: Context, callId: Int) {
        NotificationManagerCompat.from(c).cancel(notifId(callId))
    }
}
