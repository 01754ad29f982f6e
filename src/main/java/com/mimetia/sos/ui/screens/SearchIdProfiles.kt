/*
 * Runs a profile search for the query after a pause. It passes the results, or an empty list when
 * the body is null, to the fragment on the main thread.
 */
package com.mimetia.sos.ui.screens

import android.widget.EditText
import com.mimetia.sos.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun searchIdProfiles(
    q: String, fragment: NewPatientFragment, et: EditText
) {
    // If the calling coroutine is cancelled during this pause, no request is sent.
    delay(300)
    try {
        val response = ApiClient.get().searchProfile(q)
        val results = response.body() ?: emptyList()
        withContext(Dispatchers.Main) {
            fragment.showIdResults(results, q, et)
        }
    } catch (e: Exception) {
        // Lookup failures are ignored
    }
}
