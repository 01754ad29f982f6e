/*
 * Registers the network monitor once when the application process starts.
 */
package com.mimetia.sos

import android.app.Application
import com.mimetia.sos.utils.NetworkMonitor

class MimetiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NetworkMonitor.register(this)
    }
}
