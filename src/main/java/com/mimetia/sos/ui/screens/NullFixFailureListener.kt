/*
 * Lets a failed location lookup end the waiting coroutine with null instead of leaving it
 * suspended.
 */
package com.mimetia.sos.ui.screens

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes the fix with null when the lookup fails. */
internal class NullFixFailureListener(private val cont: CancellableContinuation<Location?>) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        // Skipped when the continuation is no longer active.
        if (cont.isActive) cont.resume(null)
    }
}
