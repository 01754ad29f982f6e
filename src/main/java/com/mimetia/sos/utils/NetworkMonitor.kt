/*
 * Tracks whether the device has validated internet access and exposes it as a StateFlow. register
 * reads the current state synchronously, then subscribes to changes for networks with the internet
 * capability. Each callback recomputes the value from the active network or from the network it
 * was given. Until register is called, the flow holds false.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton monitor that exposes the current connectivity state as a [StateFlow].
 *
 * Call [register] to start listening for network changes.
 */
object NetworkMonitor {

    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline

    fun register(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Seed from current state immediately — registerNetworkCallback's onAvailable
        // fires asynchronously so the flow would emit `false` until the callback fires.
        _isOnline.value = isConnected(cm)

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = cm.getNetworkCapabilities(network)
                // A newly available network may not be validated yet; onCapabilitiesChanged
                // updates the value once it is.
                _isOnline.value = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Only the active network's capabilities decide the value directly. A change on
                // another network falls back to rechecking the active one.
                _isOnline.value = if (network == cm.activeNetwork) {
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } else {
                    isConnected(cm)
                }
            }
            override fun onLost(network: Network) {
                // After a loss, the value comes from whatever network is active now, so it stays
                // true if a validated network remains.
                _isOnline.value = isConnected(cm)
            }
        })
    }

    private fun isConnected(cm: ConnectivityManager): Boolean {
        // No active network, or no capabilities for it, counts as offline.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
