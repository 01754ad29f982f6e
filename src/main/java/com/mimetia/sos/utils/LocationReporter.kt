/*
 * Reports the device's location to the backend at most about once a minute, while the app holds a
 * location permission. The fused provider delivers high-accuracy fixes on the main looper. Each
 * fix passes a time throttle based on lastSent, and the fixes that pass are posted as a JSON
 * object on an IO coroutine. The callback field is the shared state that marks reporting as
 * active. start sets it only after updates were requested, and stop removes the updates and clears
 * it, so start can run again afterwards.
 */
package com.mimetia.sos.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends the device location to the backend about once a minute.
 * Does nothing unless a location permission has been granted.
 */
object LocationReporter {

    private const val INTERVAL_MS = 60_000L
    private var callback: LocationCallback? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later sends can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts at zero, so the first fix is sent at once; stop does not reset it, so the throttle
     * carries over a restart.
     */
    private var lastSent = 0L

    private fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Start reporting. No-op if already started or permission missing. */
    @SuppressLint("MissingPermission")
    fun start(ctx: Context) {
        if (callback != null) return
        if (!hasPermission(ctx)) return
        try {
            val fused = LocationServices.getFusedLocationProviderClient(ctx)
            // Fixes are requested every 60 s, but the provider may deliver them as often as every
            // 30 s because of the minimum interval.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
                .setMinUpdateIntervalMillis(INTERVAL_MS / 2)
                .build()
            val cb = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    val loc = result.lastLocation ?: return
                    val now = System.currentTimeMillis()
                    // The window is 50,000 ms: a fix 30 s after the last send is dropped, and one
                    // 55 s after is sent. The 10 s slack lets slightly early updates through.
                    if (now - lastSent < INTERVAL_MS - 10_000) return
                    lastSent = now
                    scope.launch {
                        try {
                            val body = JsonObject().apply {
                                addProperty("lat", loc.latitude)
                                addProperty("lng", loc.longitude)
                                addProperty("accuracy", loc.accuracy)
                            }
                            ApiClient.get().sendLocation(body)
                        } catch (e: Exception) {
                            Log.w("LocationReporter", "send failed: ${e.message}")
                        }
                    }
                }
            }
            // The callback is stored only after the request succeeds, so an exception leaves it
            // null and a later start retries.
            fused.requestLocationUpdates(request, cb, Looper.getMainLooper())
            callback = cb
        } catch (e: Exception) {
            Log.w("LocationReporter", "start failed: ${e.message}")
        }
    }

    fun stop(ctx: Context) {
        // Returns at once if reporting was never started.
        val cb = callback ?: return
        try {
            LocationServices.getFusedLocationProviderClient(ctx).removeLocationUpdates(cb)
        } catch (_: Exception) {}
        // Cleared even if removal threw, so the next start is not blocked.
        callback = null
    }
}
