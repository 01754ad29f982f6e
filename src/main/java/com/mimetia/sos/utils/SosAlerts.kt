/*
 * Posts emergency-alert notifications and reports whether the device is set up to deliver them.
 * Alert data maps enter showAlert, which derives a stable notification id from the alert id. On
 * Android 8+ it hands a silent notification to SosRingService, and it falls back to an insistent
 * audible one on the tone channel when that service does not start; markTaken, showAccepted and
 * cancel reuse the same id arithmetic. Tone, setup flag and the own, taken and seen key sets share
 * one private SharedPreferences file, and ensureChannel must rebuild the tone channel after the
 * tone changes. The preview player and its handler are shared state owned by preview and
 * stopPreview.
 */
package com.mimetia.sos.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.mimetia.sos.R
import com.mimetia.sos.services.SosRingService
import com.mimetia.sos.ui.screens.CallActivity
import com.mimetia.sos.ui.screens.SosAlertActivity

/**
 * Emergency alert notifications:
 *  - posts a full-screen-intent notification that opens [SosAlertActivity],
 *  - plays the chosen tone on a dedicated high-importance channel on the
 *    ALARM audio stream,
 *  - checks the permissions and settings the alerts depend on,
 *  - posts the "taken" / "accepted" notes and previews tones.
 */
object SosAlerts {

    /**
     * Tone channels are named this prefix plus the tone key, e.g. sos_v2_siren; ensureChannel
     * deletes every other channel id with this prefix, so no unrelated channel may use it.
     */
    private const val CH_PREFIX = "sos_v2_"

    /** A bundled alert tone: preference key, display name and raw resource. */
    data class Tone(val key: String, val name: String, val res: Int)

    // Bundled alert tones; the first one is the default.
    val TONES = listOf(
        Tone("siren", Tr.t("صفارة إسعاف"), R.raw.sos_siren),
        Tone("hilo", Tr.t("هاي-لو ثنائية"), R.raw.sos_hilo),
        Tone("alarm", Tr.t("إنذار متقطع"), R.raw.sos_alarm),
        Tone("pulse", Tr.t("نبض حاد"), R.raw.sos_pulse),
        Tone("bell", Tr.t("جرس"), R.raw.sos_bell)
    )

    /** Vibration pattern: alternating off/on durations in ms. */
    val VIBRATE = longArrayOf(0, 600, 200, 600, 200, 900, 400, 600, 200, 600)

    /**
     * Fixed id of the silent channel used while SosRingService plays the sound; unlike the tone
     * channels it never changes with the tone, so it is created once and then reused.
     */
    private const val CH_RING = "sos_ring_v3"

    /** When true, showAlert opens the alert screen directly. */
    @Volatile var appVisible = false
    /**
     * The single tone-preview player; preview always calls stopPreview first, so at most one
     * preview plays at a time.
     */
    private var player: MediaPlayer? = null
    /**
     * Schedules the automatic end of a preview; stopPreview clears every pending callback on it,
     * so it must not be used for anything else.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun prefs(ctx: Context): SharedPreferences {
        // Every key this object stores (tone, setup_v2, seen_push, own, taken) lives in this one
        // private file.
        return ctx.getSharedPreferences("sos_prefs", Context.MODE_PRIVATE)
    }

    /**
     * An unknown or missing key falls back to TONES[0], so a stored key whose tone no longer
     * exists still yields a playable tone rather than null.
     */
    fun tone(c: Context): Tone = prefs(c).getString("tone", "siren").let { k ->
        TONES.firstOrNull { it.key == k } ?: TONES[0]
    }

    fun setTone(c: Context, key: String) {
        // apply writes to disk asynchronously but updates the in-memory value at once, so the
        // tone(c) read inside ensureChannel already sees the new key.
        prefs(c).edit().putString("tone", key).apply()
        ensureChannel(c) // rebuild channel so the new tone applies to future alerts
    }

    fun soundUri(c: Context, t: Tone = tone(c)): Uri {
        return Uri.parse("android.resource://" + c.packageName + "/" + t.res)
    }

    /**
     * A getter, so each access builds fresh attributes; ALARM usage routes playback to the alarm
     * stream, the same stream alarmVolumePct and maxAlarmVolume work on.
     */
    private val ALARM_ATTR: AudioAttributes
        get() = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /** Creates the alarm channel for the current tone if needed and returns its id. */
    fun ensureChannel(c: Context): String {
        // A channel's sound cannot be changed once the channel exists, so each tone gets its own
        // id; switching to bell yields sos_v2_bell, and the loop below deletes sos_v2_siren.
        val channelId = CH_PREFIX + tone(c).key
        // Below Android 8 there are no channels, so the id is returned unchanged and
        // NotificationCompat ignores it there.
        return if (Build.VERSION.SDK_INT >= 26) {
            val nm = c.getSystemService(NotificationManager::class.java)
            // Drop the `sos_v2_<old-tone>` channels left from earlier tone
            // selections.
            for (channel in nm.notificationChannels) {
                val id = channel.id
                if (id.startsWith(CH_PREFIX) && id != channelId) {
                    // Failures are swallowed so that one undeletable channel does not stop the
                    // current channel from being created.
                    try { nm.deleteNotificationChannel(id) } catch (_: Exception) {}
                }
                // Legacy channel.
                if (id == "mimetia_sos") {
                    try { nm.deleteNotificationChannel("mimetia_sos") } catch (_: Exception) {}
                }
            }
            // The channel is only created when missing; a later create call with an existing id
            // would not replace the sound or the user's settings anyway.
            if (nm.getNotificationChannel(channelId) == null) {
                val ch = NotificationChannel(
                    channelId,
                    Tr.t("نداءات الطوارئ 🚨"),
                    NotificationManager.IMPORTANCE_HIGH
                )
                ch.description = Tr.t("نداء استغاثة من الطواقم — بنغمة «${tone(c).name}» على صوت المنبّه")
                // The sound is bound to the current tone with ALARM usage, so it follows the alarm
                // volume rather than the ringer volume.
                ch.setSound(soundUri(c), ALARM_ATTR)
                ch.enableVibration(true)
                ch.vibrationPattern = VIBRATE
                ch.enableLights(true)
                ch.lightColor = Color.RED
                ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Like the sound, the DND bypass and lock-screen visibility are fixed when the
                // channel is created, so changing them takes a new channel id.
                ch.setBypassDnd(true)
                nm.createNotificationChannel(ch)
            }
            channelId
        } else channelId
    }

    /** Silent high-importance channel; SosRingService plays the sound. */
    fun ringChannel(c: Context): String {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = c.getSystemService(NotificationManager::class.java)
            // Created once under a fixed id, so later edits to these settings would not reach
            // devices where the channel already exists.
            if (nm.getNotificationChannel(CH_RING) == null) {
                val ch = NotificationChannel(
                    CH_RING,
                    Tr.t("نداءات الطوارئ 🚨 (رنين المنبّه)"),
                    NotificationManager.IMPORTANCE_HIGH
                )
                ch.description = Tr.t("النداء يرنّ على صوت المنبّه حتى والهاتف صامت")
                ch.setSound(null, null)            // the foreground service rings instead
                ch.enableVibration(false)
                ch.enableLights(true)
                ch.lightColor = Color.RED
                ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                ch.setBypassDnd(true)
                nm.createNotificationChannel(ch)
            }
        }
        return CH_RING
    }

    fun channelEnabled(c: Context): Boolean {
        if (Build.VERSION.SDK_INT < 26) return true
        val nm = c.getSystemService(NotificationManager::class.java)
        // Goes through ensureChannel, so this check also creates the tone channel and deletes
        // stale ones as a side effect.
        val ch = nm.getNotificationChannel(ensureChannel(c))
        // A missing channel counts as enabled; otherwise the user must not have lowered it below
        // HIGH, e.g. DEFAULT (3) fails against HIGH (4) and a blocked channel (0) fails too.
        return ch == null || ch.importance >= NotificationManager.IMPORTANCE_HIGH
    }

    /** Fine location permission granted. */
    fun hasPrecise(c: Context): Boolean {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /** Any location permission at all. */
    fun hasAnyLocation(c: Context): Boolean {
        // Coarse is only checked when fine is absent, since a fine grant already satisfies
        // any-location.
        return hasPrecise(c) || ContextCompat.checkSelfPermission(
            c, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    fun notificationsOk(c: Context): Boolean {
        // The app-wide switch is checked first; if the user blocked all notifications, no runtime
        // grant matters.
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false
        // Android 13+ also needs the runtime POST_NOTIFICATIONS grant.
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        } else true
    }

    /** "Full-screen notifications" special access (Android 14+). */
    fun fullScreenOk(c: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 34)
            c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        else true

    /** "Display over other apps" permission. */
    fun overlayOk(c: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 23) Settings.canDrawOverlays(c) else true

    /**
     * Either route can put the alert screen over the lock screen: a full-screen intent through the
     * notification, or a direct start through openDirect; one of them suffices.
     */
    fun lockScreenOk(c: Context): Boolean = fullScreenOk(c) || overlayOk(c)

    /**
     * Opens the alert screen directly when the full-screen-intent access is
     * missing but the overlay permission is granted.
     */
    fun openDirect(c: Context, i: Intent) {
        if (fullScreenOk(c)) return // notification full-screen path handles it
        if (!overlayOk(c)) return
        // Intent(i) copies the intent so adding NEW_TASK leaves the caller's instance untouched; a
        // failed start is ignored because the notification is still posted.
        try {
            c.startActivity(Intent(i).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }

    fun batteryOk(c: Context): Boolean {
        if (Build.VERSION.SDK_INT < 23) return true
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True only when the user exempted this package from battery optimization.
        return pm.isIgnoringBatteryOptimizations(c.packageName)
    }

    fun dndOk(c: Context): Boolean {
        if (Build.VERSION.SDK_INT < 23) return true
        return c.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted
    }

    /** ALARM stream volume as 0..100 — the stream an emergency alert plays on. */
    fun alarmVolumePct(c: Context): Int {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // coerceAtLeast(1) keeps a zero maximum from dividing by zero; e.g. volume 5 of max 7
        // gives 500 / 7 = 71 with integer division.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM).coerceAtLeast(1)
        return am.getStreamVolume(AudioManager.STREAM_ALARM) * 100 / max
    }

    fun maxAlarmVolume(c: Context) {
        try {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // FLAG_SHOW_UI shows the system volume panel so the user sees the change; any failure
            // from the audio service is dropped.
            am.setStreamVolume(
                AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                AudioManager.FLAG_SHOW_UI
            )
        } catch (_: Exception) {
        }
    }

    // ---- Setup state -----------------------------------------------------

    fun setupDone(c: Context): Boolean = prefs(c).getBoolean("setup_v2", false)

    fun setSetupDone(c: Context) {
        // Only ever set to true here; nothing in this object resets it, so afterwards needsSetup
        // depends on essentialsOk alone.
        prefs(c).edit().putBoolean("setup_v2", true).apply()
    }

    /** Required "essentials": fine location, notifications, an enabled
     *  alarm channel, microphone and lock-screen display. */
    fun essentialsOk(c: Context): Boolean {
        // Stops at the first failure, so the later checks, including channelEnabled's side effect
        // of creating the channel, are skipped when fine location is missing.
        if (!hasPrecise(c)) return false
        if (!notificationsOk(c)) return false
        if (!channelEnabled(c)) return false
        if (!micOk(c)) return false
        if (!lockScreenOk(c)) return false
        return true
    }

    /** True only the first time this key is seen. Remembers the last 60
     *  keys so the set doesn't grow without bound. */
    fun firstTime(c: Context, key: String): Boolean {
        // The !! relies on the non-null default, which getStringSet returns when the key is
        // missing.
        val seen = prefs(c).getStringSet("seen_push", emptySet())!!
        if (seen.contains(key)) return false
        // The new key is appended last, so takeLast(60) keeps it even when the list is trimmed; a
        // fresh set is written because the set returned by getStringSet must not be modified in
        // place.
        val next = seen.toMutableList().also { it.add(key) }.takeLast(60).toSet()
        prefs(c).edit().putStringSet("seen_push", next).apply()
        return true
    }

    /** True if setup hasn't been marked done OR if any essential guard now
     *  fails — e.g. notifications got revoked since first launch. */
    fun needsSetup(c: Context): Boolean {
        // When setup was never marked done, this returns without running the essentials checks.
        if (!setupDone(c)) return true
        return !essentialsOk(c)
    }

    // ---- Own alerts ------------------------------------------------------
    // Alerts this device sent itself, keyed by domain + id. The last 30
    // are kept in SharedPreferences.
    private fun ownKey(id: String, domain: String): String {
        // Slashes are trimmed from both ends so trailing or leading slashes do not change the key;
        // e.g. domain "/a.org/" and id "42" give "a.org#42".
        return domain.trim('/') + "#" + id
    }

    fun markOwn(c: Context, id: Int, domain: String) {
        val cur = prefs(c).getStringSet("own", emptySet())!!
        // The id arrives as Int here but as String in isOwn and markTaken; converting it with
        // toString before ownKey makes the keys match. The set is capped at 30 entries.
        val next = cur.toMutableSet().also { it.add(ownKey(id.toString(), domain)) }.toList().takeLast(30).toSet()
        prefs(c).edit().putStringSet("own", next).apply()
    }

    fun isOwn(c: Context, id: String, domain: String): Boolean {
        val cur = prefs(c).getStringSet("own", emptySet())!!
        // Uses the same domain#id key format as markOwn, so a mismatch in domain slashes still
        // matches.
        return cur.contains(ownKey(id, domain))
    }

    // ---- Taken / accepted alerts -----------------------------------------

    /** Stable notification id derived from the alert id — the same alert
     *  always maps to the same notification so a later push can cancel it. */
    fun notifId(alertId: String): Int = (alertId.toIntOrNull() ?: 0) % 100000 + 700000

    /**
     * Separate fixed-id channel for status notes, so they use neither the alarm tone channel nor
     * the silent ring channel.
     */
    private fun infoChannel(ctx: Context): String {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("sos_info_v1") == null) {
                val ch = NotificationChannel(
                    "sos_info_v1",
                    Tr.t("حالة نداءات الطوارئ"),
                    NotificationManager.IMPORTANCE_HIGH
                )
                ch.description = Tr.t("قبول النداءات وتحديثاتها")
                nm.createNotificationChannel(ch)
            }
        }
        return "sos_info_v1"
    }

    /** Was this alert already marked as taken? */
    fun isTaken(c: Context, id: String, domain: String): Boolean {
        val set = prefs(c).getStringSet("taken", emptySet())!!
        // Same domain#id key as the own-alert set, but checked against the separate taken set that
        // markTaken caps at 40.
        return set.contains(ownKey(id, domain))
    }

    /** Someone took the alert: remember it, stop the ringing and leave a
     *  short note. Skips the note for the alert's own sender. */
    fun markTaken(c: Context, d: Map<String, String>) {
        val id = d["alert_id"] ?: ""
        val dom = d["domain"] ?: ""
        // A blank id returns before anything is stored or stopped, so such a message neither
        // records the alert nor silences the ringing.
        if (id.isBlank()) return
        val set = prefs(c).getStringSet("taken", emptySet())!!
        val key = ownKey(id, dom)
        // A new set is written rather than the stored one mutated; the added key sits at the end
        // of the list, so takeLast(40) keeps it.
        prefs(c).edit()
            .putStringSet("taken", set.toMutableSet().also { it.add(key) }.toList().takeLast(40).toSet())
            .apply()

        // Always stop the local ringing first.
        SosRingService.stop(c, false)
        // The sender's own device stops ringing but gets neither the note nor the broadcast below.
        if (isOwn(c, id, dom)) return

        // Same id as the alert notification from showAlert, so posting the note replaces that
        // notification in place.
        val n = notifId(id)
        val nm = NotificationManagerCompat.from(c)
        // Only post the note if this alert's notification is still showing.
        val wasRinging = try {
            // activeNotifications exists from Android 6; before that, or if the query throws, the
            // note is posted anyway.
            if (Build.VERSION.SDK_INT >= 23) {
                val systemNotificationManager = c.getSystemService(NotificationManager::class.java)
                systemNotificationManager.activeNotifications.any { it.id == n }
            } else true
        } catch (_: Exception) { true }
        if (wasRinging) {
            // A blank or missing title or body in the data falls back to built-in text; the body
            // fallback names the responder from the by field.
            val title = Tr.tn(d["title"])?.takeUnless { it.isBlank() } ?: Tr.t("تم قبول النداء")
            val body = Tr.tn(d["body"])?.takeUnless { it.isBlank() } ?: Tr.t("قبله ${d["by"] ?: ""}")
            // Auto-cancel and a 300000 ms (five-minute) timeout keep the note from lingering.
            val note = NotificationCompat.Builder(c, infoChannel(c))
                .setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle(title)
                .setContentText(body)
                .setColor(Color.parseColor("#16A34A"))
                .setAutoCancel(true)
                .setTimeoutAfter(300000)
                .build()
            // A SecurityException when posting is not allowed is ignored, so the broadcast below
            // still goes out.
            try { nm.notify(n, note) } catch (_: SecurityException) {}
        }

        // Tell the alert screen (if open).
        val i = Intent(ACTION_TAKEN)
            .setPackage(c.packageName)
            .putExtra("alert_id", id)
        // setPackage limits delivery to receivers in this app; the alert id lets an open alert
        // screen tell whether the broadcast concerns its own alert.
        c.sendBroadcast(i.putExtra("by", d["by"] ?: ""))
    }

    /** Broadcast sent when an alert was taken. */
    const val ACTION_TAKEN = "com.mimetia.sos.SOS_TAKEN"

    /** Notifies that the alert was accepted and offers the call screen.
     *  Uses its own id range (900000+) so it never collides with the
     *  alert notification. */
    fun showAccepted(c: Context, d: Map<String, String>) {
        val id = d["alert_id"] ?: ""
        // Same arithmetic as notifId but based at 900000, e.g. id "42" gives 900042; it serves as
        // both the notification id and the PendingIntent request code.
        val n = (id.toIntOrNull() ?: 0) % 100000 + 900000
        val openCall = Intent(c, CallActivity::class.java)
        // CallActivity receives one path string naming the alert and the responder role rather
        // than separate extras.
        openCall.putExtra("path", "/call/new?alert=" + id + "&peer=responder")
        openCall.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // FLAG_UPDATE_CURRENT with a per-alert request code keeps one PendingIntent per alert and
        // refreshes its extras; FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        val openPI = PendingIntent.getActivity(
            c, n, openCall,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = Tr.tn(d["title"])?.takeUnless { it.isBlank() } ?: Tr.t("✅ تم قبول نداء الطوارئ")
        // The same PendingIntent serves the tap and the action button, so both open the call
        // screen.
        val b = NotificationCompat.Builder(c, infoChannel(c))
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(title)
            .setContentText(Tr.t(d["body"]))
            .setStyle(NotificationCompat.BigTextStyle().bigText(Tr.t(d["body"])))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(Color.parseColor("#16A34A"))
            .setVibrate(longArrayOf(0, 300, 150, 300))
            .setAutoCancel(true)
            .setContentIntent(openPI)
            .addAction(0, Tr.t("🎧 مكالمة عبر الإنترنت"), openPI)
        try { NotificationManagerCompat.from(c).notify(n, b.build()) } catch (_: SecurityException) {}
    }

    fun micOk(c: Context): Boolean {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Posts the emergency alert and tries to bring up the alert screen; data carries string fields
     * such as alert_id, title, body, sender_name and map_url.
     */
    fun showAlert(c: Context, data: Map<String, String>) {
        // An id "1234567" gives 1234567 % 100000 + 700000 = 734567; a missing or non-numeric id
        // maps to 700000, which all such alerts then share.
        val n = notifId(data["alert_id"] ?: "0")
        val dataBundle = Bundle()
        // Every field is copied into a Bundle, so SosAlertActivity gets the whole map as the
        // single data extra.
        for ((k, v) in data) dataBundle.putString(k, v)

        val openIntent = Intent(c, SosAlertActivity::class.java).apply {
            putExtra("data", dataBundle)
            // CLEAR_TOP clears activities above an existing SosAlertActivity in its task instead
            // of stacking a second copy on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code n keeps the PendingIntent distinct per alert, so FLAG_UPDATE_CURRENT does
        // not overwrite another alert's data.
        val fullPI = PendingIntent.getActivity(
            c, n, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = Tr.tn(data["title"])?.takeUnless { it.isBlank() } ?: Tr.t("🚨 نداء طوارئ")
        // Without a body, the text becomes an emoji followed by the sender name, or the emoji
        // alone when no name is given.
        val text = Tr.tn(data["body"])?.takeUnless { it.isBlank() } ?: ("👤 " + (data["sender_name"] ?: ""))

        // On Android 8+ SosRingService plays the alarm, so the notification
        // goes on the silent ring channel.
        val ch = if (Build.VERSION.SDK_INT >= 26) ringChannel(c) else ensureChannel(c)
        // The builder is kept unbuilt so it can be built twice: once silent for SosRingService,
        // and again audible for the fallback.
        val alertBuilder = NotificationCompat.Builder(c, ch)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(Color.parseColor("#DC2626"))
            .setColorized(true)
            .setAutoCancel(true)
            .setContentIntent(fullPI)
            // Opens SosAlertActivity on the lock screen; needs the
            // full-screen-intent access on Android 14+.
            .setFullScreenIntent(fullPI, true)
            // Used where notification channels don't exist (before Android 8).
            .setVibrate(VIBRATE)
            .setSound(soundUri(c), AudioManager.STREAM_ALARM)
            // Self-clean after 10 min.
            .setTimeoutAfter(10 * 60 * 1000L)
        val mapUrl = data["map_url"] ?: ""
        // The map action is added only for a non-blank URL; request code n + 1 keeps its
        // PendingIntent apart from fullPI, which uses n.
        if (mapUrl.isNotBlank()) {
            val mapPI = PendingIntent.getActivity(
                c, n + 1,
                Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alertBuilder.addAction(0, Tr.t("🗺 فتح الخريطة"), mapPI)
        }
        // If the ring service couldn't start, fall back to an audible,
        // insistent notification on the alarm channel.
        val ringing = if (Build.VERSION.SDK_INT >= 26) {
            // setSilent(true) changes the shared builder before it is built; start reports whether
            // ringing began, and false sends control to the fallback below.
            SosRingService.start(c, n, alertBuilder.setSilent(true).build())
        } else false
        if (!ringing) {
            // The silent flag set above must be undone, and the notification moved off the silent
            // ring channel, because the fallback relies on the notification's own sound.
            alertBuilder.setSilent(false)
                .setChannelId(ensureChannel(c))
            val fb = alertBuilder.build()
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
            // notification shade is opened.
            fb.flags = fb.flags or Notification.FLAG_INSISTENT
            try {
                NotificationManagerCompat.from(c).notify(n, fb)
            } catch (_: SecurityException) {}
        }

        // The screen is started only after the notification is posted, so the alert stays visible
        // even if the activity start fails.
        if (appVisible) {
            // App open: jump straight to the alert screen.
            try { c.startActivity(openIntent) } catch (_: Exception) {}
        } else {
            // Otherwise open it directly when allowed (see openDirect).
            openDirect(c, openIntent)
        }
    }

    fun cancel(c: Context, alertId: String) {
        // The id is recomputed with notifId, so the caller must pass the same alert id string that
        // showAlert received.
        SosRingService.stop(c, true)
        NotificationManagerCompat.from(c).cancel(notifId(alertId))
    }

    // ---- Tone preview ------------------------------------------------------

    fun preview(c: Context, t: Tone, ms: Long = 3500) {
        // Any preview still running is released first, which also cancels its pending auto-stop.
        stopPreview()
        try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(ALARM_ATTR)
            mp.setDataSource(c, soundUri(c, t))
            // Looping lets short tones fill the preview window; the delayed stopPreview ends
            // playback after ms, 3500 by default.
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
            mainHandler.postDelayed({ stopPreview() }, ms)
        } catch (_: Exception) {
            stopPreview()
        }
    }

    fun stopPreview() {
        // Clears all pending callbacks on mainHandler, which only ever holds the preview
        // auto-stop.
        mainHandler.removeCallbacksAndMessages(null)
        // stop can throw when the player never reached a started or prepared state, so it is
        // guarded; release then frees the player either way.
        try { player?.stop() } catch (_: Exception) {}
        player?.release()
        player = null
    }
}
