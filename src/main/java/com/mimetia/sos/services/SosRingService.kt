/*
 * Plays a looping alarm sound and vibration from a foreground service for up to 180 seconds, then
 * puts back the earlier alarm volume and interruption filter. The static start() puts the
 * notification and its id in an intent. onStartCommand promotes the service with that
 * notification, calls ring() and schedules finishRing() on the main handler. stop() sends a stop
 * intent, but only while the shared running flag is set. ring() keeps the old volume and filter in
 * savedVol and savedFilter. finishRing() restores them and resets both to -1, so the next ring
 * saves fresh values.
 */
package com.mimetia.sos.services

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator

import com.mimetia.sos.utils.SosAlerts

/**
 * Играет сирену до 180 секунд, даже когда экран погашен.
 *
 * Зацикленный MediaPlayer на USAGE_ALARM в Foreground Service,
 * с WakeLock и вибрацией.
 */
class SosRingService : Service() {

    /**
     * Main-thread handler that holds only the auto-stop timeout, so
     * removeCallbacksAndMessages(null) cancels exactly that pending finish.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var vib: Vibrator? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * -1 means nothing is saved. ring() saves only when this is negative, so a repeated start
     * keeps the volume from before the first ring.
     */
    private var savedVol = -1
    /**
     * -1 means ring() did not change the filter, so finishRing() leaves it alone.
     */
    private var savedFilter = -1

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request arrives as a start intent with ACT_STOP. The "remove" extra decides
        // whether the notification is removed or left detached.
        if (intent?.action == ACT_STOP) {
            val removeNotif = intent.getBooleanExtra("remove", true)
            finishRing(removeNotif)
            return START_NOT_STICKY
        }
        val nid = intent?.getIntExtra(EXTRA_ID, 0) ?: 0
        // Without a notification the service cannot go foreground, so it stops at once.
        val notif = intent?.getParcelableExtra<Notification>(EXTRA_NOTIF) ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        // Promotes the service with the caller's notification, which Android O and later expect
        // after startForegroundService. The id falls back to 0 only when the extra is absent.
        startForeground(nid, notif)
        running = true
        ring()
        // A repeated start drops the old pending finish and posts a new one, so the siren runs 180
        // s from the latest start.
        mainHandler.removeCallbacksAndMessages(null)
        // On timeout the notification is detached rather than removed, so it stays visible after
        // the siren ends.
        mainHandler.postDelayed({ finishRing(removeNotif = false) }, RING_MS)
        return START_NOT_STICKY
    }

    private fun ring() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        val nm = getSystemService(NotificationManager::class.java)
        // Если включена «Полная тишина», переключаем на «Только будильники»
        // (нужен доступ к политике уведомлений).
        try {
            // savedFilter is set only when the filter really is changed here, so finishRing()
            // restores it only in that case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                nm.isNotificationPolicyAccessGranted &&
                nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
            ) {
                savedFilter = nm.currentInterruptionFilter
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
            }
        } catch (_: Exception) {}
        // Максимум канала ALARM на время сирены.
        try {
            if (savedVol < 0) savedVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
            // A flags value of 0 changes the volume without showing volume UI or playing a
            // feedback sound.
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        } catch (_: Exception) {}
        try {
            // Releases the player from an earlier start, so a repeated start does not leave two
            // loops playing.
            player?.release()
            player = MediaPlayer()
            player?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@SosRingService, SosAlerts.soundUri(this@SosRingService))
                isLooping = true
                // prepare() runs synchronously here. If it fails, for example on a bad sound URI,
                // the error is swallowed and vibration still starts.
                prepare()
                start()
            }
        } catch (_: Exception) {}
        try {
            vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern from its start until cancel() in
                // finishRing().
                vib?.vibrate(
                    VibrationEffect.createWaveform(SosAlerts.VIBRATE, 0),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                )
            } else {
                @Suppress("DEPRECATION") vib?.vibrate(SosAlerts.VIBRATE, 0)
            }
        } catch (_: Exception) {}
        try {
            if (wake?.isHeld == true) wake?.release()
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mimetia:sosring").apply {
                // The timeout is the ring length plus a 5 s margin, so the lock releases itself
                // even if finishRing() never runs.
                acquire(RING_MS + 5000L)
            }
        } catch (_: Exception) {}
    }

    /**
     * Each undo step has its own try, so one failing system call does not stop the others from
     * running. stopSelf() at the end ends the service.
     */
    private fun finishRing(removeNotif: Boolean = false) {
        running = false
        mainHandler.removeCallbacksAndMessages(null)
        try { player?.stop() } catch (_: Exception) {}
        player?.release(); player = null
        try { vib?.cancel() } catch (_: Exception) {}
        // Возвращаем громкость ALARM и режим «Не беспокоить» как было.
        try {
            if (savedVol >= 0) {
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_ALARM, savedVol, 0)
            }
        } catch (_: Exception) {}
        savedVol = -1
        try {
            // Восстанавливаем именно тот режим, который сохранён перед сиреной.
            if (savedFilter >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getSystemService(NotificationManager::class.java).setInterruptionFilter(savedFilter)
            }
        } catch (_: Exception) {}
        savedFilter = -1
        try { if (wake?.isHeld == true) wake?.release() } catch (_: Exception) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // DETACH keeps the notification on screen but no longer tied to the service.
            stopForeground(if (removeNotif) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
        } else {
            @Suppress("DEPRECATION") stopForeground(removeNotif)
        }
        stopSelf()
    }

    override fun onDestroy() {
        // Runs the full cleanup only while the running flag is set, that is, when finishRing() has
        // not already run.
        if (running) finishRing(false)
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val EXTRA_ID = "nid"
        private const val EXTRA_NOTIF = "notif"
        private const val ACT_STOP = "com.mimetia.sos.SOS_RING_STOP"
        /**
         * Used both as the auto-stop delay and, plus 5 s, as the wake lock timeout.
         */
        private const val RING_MS = 180_000L
        // Идёт ли сейчас сирена; stop() без неё ничего не делает.
        @Volatile var running = false

        /** Запустить сирену. Возвращает true, если запуск сервиса не бросил исключение. */
        fun start(c: Context, nid: Int, n: Notification): Boolean {
            return try {
                val i = Intent(c, SosRingService::class.java)
                    .putExtra(EXTRA_NOTIF, n)
                    .putExtra(EXTRA_ID, nid)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i)
                else c.startService(i)
                true
            } catch (_: Exception) { false }
        }

        fun stop(c: Context, removeNotif: Boolean = true) {
            if (!running) return
            try {
                // The stop goes out as a start intent handled in onStartCommand, not through
                // stopService, so the cleanup in finishRing() runs.
                c.startService(Intent(c, SosRingService::class.java)
                    .setAction(ACT_STOP).putExtra("remove", removeNotif))
            } catch (_: Exception) {
            }
        }
    }
}
