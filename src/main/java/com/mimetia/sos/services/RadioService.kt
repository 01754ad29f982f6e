package com.mimetia.sos.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * حالة المخشير (الراديو) المشتركة بين صفحة /call/radio والتطبيق: هل الصفحة ظاهرة الآن،
 * وتفضيل التشغيل التلقائي للاستقبال المحفوظ على الجهاز.
 */
class RadioService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val KEY_AUTO = "radio_auto"

        /** صفحة المخشير ظاهرة للمستخدم الآن. */
        @Volatile var pageVisible = false
            private set

        fun setPageVisible(v: Boolean) { pageVisible = v }

        fun autoOn(c: Context): Boolean =
            c.getSharedPreferences("mimetia_prefs", Context.MODE_PRIVATE).getBoolean(KEY_AUTO, false)

        fun setAuto(c: Context, on: Boolean) {
            c.getSharedPreferences("mimetia_prefs", Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO, on).apply()
        }
    }
}
