package com.mimetia.sos.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.CallAlerts
import com.mimetia.sos.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** زر «رفض» في إشعار المكالمة الواردة: يلغي الإشعار ويبلغ الخادم برفض المكالمة. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != ACTION_REJECT) return
        val callId = intent.getIntExtra("call_id", 0)
        if (callId <= 0) return
        CallAlerts.cancel(c, callId)
        val s = SessionManager(c)
        if (s.token.isEmpty() || s.baseUrl.isEmpty()) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiClient.init(s.baseUrl, s.token, s.deviceId)
                ApiClient.get().rejectCall(callId)
            } catch (_: Exception) {
            } finally { pending.finish() }
        }
    }

    companion object {
        const val ACTION_REJECT = "com.mimetia.sos.CALL_REJECT"
    }
}
