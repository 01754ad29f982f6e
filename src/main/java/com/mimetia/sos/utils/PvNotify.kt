/*
 * Builds and posts notifications for a fixed set of type keys. show looks up a Style for the type,
 * creates that Style's channel on first use, and draws a round gradient badge with the type's
 * emoji as the large icon. Tapping the notification and pressing its action button both fire one
 * PendingIntent from openIntent. Notifications of one type share the group "pv_<type>". Once more
 * than one of them is active, a summary is posted under a fixed id for that type.
 */
package com.mimetia.sos.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.mimetia.sos.R
import com.mimetia.sos.ui.screens.MainActivity
import com.mimetia.sos.ui.screens.SplashActivity

/**
 * PvNotify — إشعارات التطبيق
 *
 * يصنع شارة مستديرة لكل نوع، ويوجّه للصفحة الصحيحة.
 * الأنواع: new_patient (حالة) · daily_pay (المياومية) · pay (دفعات المستخدم)
 *          memo (مذكرة) · system (إدارة النظام) · missed_call (مكالمة فائتة)
 */
object PvNotify {

    /**
     * The channel id is the key ensureChannel checks, so types that share an id share one channel.
     * daily_pay and pay both use pv_money, and whichever of them is shown first creates it.
     */
    private data class Style(
        val emoji: String,        // الأيقونة الأساسية
        val color: String,        // لون الشارة والشريط
        val channel: String,      // قناة الإشعارات
        val channelName: String,  // اسم القناة
        val channelDesc: String,
        val action: String,       // نص الزر
        val category: String      // فئة الإشعار
    )

    /**
     * Keys are the type strings passed to show. Any other type falls back to DEFAULT and the
     * pv_general channel.
     */
    private val STYLES = mapOf(
        // حالة جديدة — 🚑 أحمر
        "new_patient" to Style("🚑", "#DC2626", "pv_cases", Tr.t("المرضى والحالات"),
            Tr.t("مريض جديد أُدخل في المركز"), Tr.t("📋 فتح الحالة"), NotificationCompat.CATEGORY_EVENT),
        // المياومية — 💵 أخضر داكن
        "daily_pay" to Style("💵", "#059669", "pv_money", Tr.t("المالية والمياومية"),
            Tr.t("مياومية الطاقم والدفعات"), Tr.t("💵 فتح المياومية"), NotificationCompat.CATEGORY_STATUS),
        // دفعة المستخدم — 💰 أخضر
        "pay" to Style("💰", "#059669", "pv_money", Tr.t("المالية والمياومية"),
            Tr.t("مياومية الطاقم والدفعات"), Tr.t("💰 عرض التفاصيل"), NotificationCompat.CATEGORY_STATUS),
        // مذكرة — 🗒️ برتقالي/ذهبي
        "memo" to Style("🗒️", "#D97706", "pv_memos", Tr.t("المذكرات"),
            Tr.t("مذكرة جديدة موجّهة لك"), Tr.t("🗒️ قراءة المذكرة"), NotificationCompat.CATEGORY_MESSAGE),
        // إدارة / نظام — 📢 أزرق
        "system" to Style("📢", "#2563EB", "pv_system", Tr.t("رسائل الإدارة"),
            Tr.t("رسائل وتنبيهات من إدارة النظام"), Tr.t("📢 فتح"), NotificationCompat.CATEGORY_MESSAGE),
        // مكالمة فائتة — 📞 بنفسجي
        "missed_call" to Style("📞", "#7C3AED", "pv_calls_missed", Tr.t("المكالمات الفائتة"),
            Tr.t("مكالمة طاقم لم يُرد عليها"), Tr.t("📞 المكالمات"), "missed_call")
    )
    private val DEFAULT = Style("🔔", "#1D4ED8", "pv_general", Tr.t("إشعارات Mimetia"),
        Tr.t("إشعارات عامة"), Tr.t("فتح"), NotificationCompat.CATEGORY_MESSAGE)

    // عنوان الصفحة التي تُفتح لكل نوع (يُمرَّر كـ open_title)
    private val PAGE_TITLE = mapOf(
        "new_patient" to Tr.t("🚑 الحالة"), "daily_pay" to Tr.t("💵 المياومية"), "pay" to Tr.t("💰 دفعاتي"),
        "memo" to Tr.t("🗒️ المذكرة"), "system" to Tr.t("📢 رسالة الإدارة"), "missed_call" to Tr.t("🎧 المكالمات")
    )

    /**
     * Returns early when the channel id already exists. Later edits to a Style's name, sound or
     * lights therefore reach only devices where that id was never created.
     */
    private fun ensureChannel(ctx: Context, s: Style) {
        // Notification channels exist from API 26. Below that, the builder's priority and defaults
        // decide how the notification alerts.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(s.channel) != null) return
        val ch = NotificationChannel(s.channel, s.channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            description = s.channelDesc
            enableLights(true); lightColor = Color.parseColor(s.color)
            // The pattern waits 0 ms, buzzes 180 ms, pauses 90 ms, then buzzes 180 ms.
            enableVibration(true); vibrationPattern = longArrayOf(0, 180, 90, 180)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
    }

    private fun badge(ctx: Context, emoji: String, color: String): Bitmap {
        // Converts 64 dp to pixels, never below 96 px. At density 1.0, 64 becomes 96; at density
        // 3.0, the result is 192.
        val size = (64 * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(96)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val base = Color.parseColor(color)
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs diagonally from the lightened colour at the top-left to the base
            // colour at the bottom-right. CLAMP holds the end colours beyond the line.
            shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(),
                lighten(base), base, Shader.TileMode.CLAMP)
            c.drawCircle(size / 2f, size / 2f, size / 2f, this)
        }
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.48f; textAlign = Paint.Align.CENTER
            // ascent is negative and descent positive, so subtracting their mean moves the
            // baseline so the glyph is vertically centred on size/2.
            val y = size / 2f - (descent() + ascent()) / 2f
            c.drawText(emoji, size / 2f, y, this)
        }
        return bmp
    }
    /**
     * Moves each RGB channel 35% of the way toward 255, truncating. For #DC2626, red 220 becomes
     * 232 (220 + 35*0.35), and green and blue 38 become 113 (38 + 217*0.35).
     */
    private fun lighten(c: Int): Int {
        fun ch(v: Int) = (v + ((255 - v) * 0.35f)).toInt()
        return Color.rgb(ch(Color.red(c)), ch(Color.green(c)), ch(Color.blue(c)))
    }

    private fun openIntent(ctx: Context, url: String?, title: String, req: Int): PendingIntent {
        val logged = SessionManager(ctx).let { it.token.isNotEmpty() }
        // Only paths starting with "/" open MainActivity at that page, and only with a non-empty
        // session token. A null, blank or non-"/" url, or an empty token, opens SplashActivity
        // with no extras.
        val intent = if (logged && !url.isNullOrBlank() && url.startsWith("/"))
            Intent(ctx, MainActivity::class.java)
                .putExtra("open_web", url).putExtra("open_title", title)
        else Intent(ctx, SplashActivity::class.java)
        // Brings an existing instance of the target activity forward, clearing activities above
        // it, rather than stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The request code is the notification id, so each notification keeps its own
        // PendingIntent. When an id is reused, FLAG_UPDATE_CURRENT replaces the extras.
        return PendingIntent.getActivity(ctx, req, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun show(
        ctx: Context, type: String, title: String, body: String,
        url: String? = null, key: String? = null
    ) {
        val s = STYLES[type] ?: DEFAULT
        ensureChannel(ctx, s)
        val center = SessionManager(ctx).centerName.ifBlank { "Sanvora" }
        // A given key always yields the same id, so showing "memo-7" twice replaces the first
        // notification. With no key, the type plus the current millis gives a fresh id per call.
        val id = (key ?: "$type${System.currentTimeMillis()}").hashCode()

        // يفتح مباشرة داخل التطبيق وعلى الصفحة المناسبة
        val pageTitle = PAGE_TITLE[type] ?: center
        val pi = openIntent(ctx, url, pageTitle, id)

        // Tap and action button share pi and open the same page, and auto-cancel removes the
        // notification on tap. Priority and defaults matter only below API 26; from 26 on, the
        // channel decides.
        val n = NotificationCompat.Builder(ctx, s.channel)
            .setSmallIcon(R.drawable.ic_stat_pv)
            .setLargeIcon(badge(ctx, s.emoji, s.color))
            .setColor(Color.parseColor(s.color))
            .setContentTitle(title)
            .setContentText(body)
            .setSubText(center)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title))
            .setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setCategory(s.category)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setGroup("pv_$type")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .addAction(0, s.action, pi)
            .build()

        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.notify(id, n)

        // Any exception while counting or posting the summary is swallowed, so the notification
        // posted above stays regardless.
        try {
            val mine = nm.activeNotifications.count {
                // Leaves the summary itself out, so only the group's real entries are counted.
                it.notification.group == "pv_$type" && it.id != "sum_$type".hashCode()
            }
            // Three memos showing gives mine = 3 and a summary reading 3. The summary's fixed id
            // per type updates it in place. GROUP_ALERT_CHILDREN keeps the summary from alerting
            // again, and its tap opens the latest notification's intent.
            if (mine > 1) nm.notify("sum_$type".hashCode(),
                NotificationCompat.Builder(ctx, s.channel)
                    .setSmallIcon(R.drawable.ic_stat_pv).setColor(Color.parseColor(s.color))
                    .setContentTitle("${s.emoji} ${s.channelName}")
                    .setContentText(Tr.t("$mine إشعارات جديدة")).setSubText(center)
                    .setStyle(NotificationCompat.InboxStyle().setSummaryText(Tr.t("$mine إشعارات")))
                    .setGroup("pv_$type").setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setContentIntent(pi).build())
        } catch (e: Exception) {}
    }
}
