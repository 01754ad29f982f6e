package com.mimetia.sos.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.mimetia.sos.R
import com.mimetia.sos.ui.screens.CallActivity
import com.mimetia.sos.utils.Tr

/** خدمة في المقدّمة طوال المكالمة الجارية، فلا يوقف النظام الميكروفون والصوت في الخلفية. */
class CallService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val peer = intent?.getStringExtra(EXTRA_PEER) ?: ""
        try {
            if (Build.VERSION.SDK_INT >= 30) startForeground(NOTIF_ID, notification(peer), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(NOTIF_ID, notification(peer))
        } catch (_: Exception) { stopSelf() }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(peer: String): Notification {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(NotificationChannel(CHANNEL, Tr.t("المكالمة الجارية"), NotificationManager.IMPORTANCE_LOW))
        }
        // يعيد شاشة المكالمة القائمة إلى الأمام.
        val open = PendingIntent.getActivity(this, NOTIF_ID,
            Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(Tr.t("📞 مكالمة جارية") + if (peer.isNotBlank()) " — $peer" else "")
            .setContentText(Tr.t("اضغط للعودة إلى المكالمة"))
            .setColor(Color.parseColor("#16A34A"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true).setUsesChronometer(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CHANNEL = "call_ongoing_v1"
        private const val NOTIF_ID = 4712
        private const val EXTRA_PEER = "peer"

        fun start(c: Context, peer: String) {
            try {
                val i = Intent(c, CallService::class.java).putExtra(EXTRA_PEER, peer)
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i) else c.startService(i)
            } catch (_: Exception) {}
        }

        fun stop(c: Context) {
            try { c.stopService(Intent(c, CallService::class.java)) } catch (_: Exception) {}
        }
    }
}
