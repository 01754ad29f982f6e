package com.mimetia.sos.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mimetia.sos.utils.CallAlerts
import com.mimetia.sos.utils.PushToken
import com.mimetia.sos.utils.PvNotify
import com.mimetia.sos.utils.SosAlerts

/**
 * يستقبل إشعارات الخادم ويوزّعها حسب data["type"]:
 *  sos → نداء طوارئ (مرة واحدة لكل نداء ومرحلة)، sos_taken / sos_accepted → حالة النداء،
 *  call → مكالمة واردة، وغير ذلك (new_patient, daily_pay, pay, memo, system, missed_call…) → PvNotify.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        val type = d["type"] ?: ""
        when (type) {
            "sos" -> {
                val key = "sos:${(d["domain"] ?: "").trim('/')}#${d["alert_id"] ?: ""}:${d["phase"] ?: ""}"
                if (SosAlerts.firstTime(this, key)) SosAlerts.showAlert(this, d)
            }
            "sos_taken" -> SosAlerts.markTaken(this, d)
            "sos_accepted" -> SosAlerts.showAccepted(this, d)
            "call" -> CallAlerts.showIncoming(this, d)
            else -> {
                val title = d["title"] ?: msg.notification?.title ?: return
                val body = d["body"] ?: msg.notification?.body ?: ""
                PvNotify.show(this, type.ifEmpty { "system" }, title, body, d["url"], d["key"])
            }
        }
    }

    override fun onNewToken(token: String) {
        PushToken.register(applicationContext, token)
    }
}
