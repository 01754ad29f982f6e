/*
 * Resumes a pending location request with the cached fix when it is recent and precise, and
 * otherwise with a fresh fused-provider fix, falling back to the cached one.
 */
package com.mimetia.sos.ui.screens

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Invoked with the last known fix; obtains a fresh one or falls back. */
internal class FixLocationHandler(private val cont: CancellableContinuation<Location?>,
                                   private val client: FusedLocationProviderClient,
                                   private val prio: Int) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // Example: a fix 30 s old with 50 m accuracy is used directly, while one 90 s old or at
        // 120 m accuracy triggers a fresh request.
        if (location != null && System.currentTimeMillis() - location.time < 60_000 && location.accuracy < 80f) {
            if (cont.isActive) cont.resume(location)
            return
        }
        client.getCurrentLocation(prio, null)
            .addOnSuccessListener { fresh ->
                if (cont.isActive) cont.resume(fresh ?: location)
            }
            .addOnFailureListener {
                // The isActive checks skip resuming a continuation that was already cancelled.
                if (cont.isActive) cont.resume(location)
            }
    }
}
