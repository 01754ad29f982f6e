/*
 * Searches profiles for the query after a 300 ms pause and logs the status code and result count.
 * Only a successful response with a non-empty list opens the fragment's dropdown, on the main
 * thread. Exceptions are logged rather than thrown.
 */
package com.mimetia.sos.ui.screens

import android.util.Log
import android.widget.EditText
import com.mimetia.sos.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun searchNameProfiles(
    q: String, fragment: NewPatientFragment, et: EditText
) {
    delay(300)
    try {
        val response = ApiClient.get().searchProfile(q)
        Log.d("SEARCH", "q=$q status=${response.code()} body=${response.body()?.size}")
        if (response.isSuccessful) {
            val results = response.body() ?: emptyList()
            // An empty result makes no call to the fragment, so whatever dropdown is already
            // showing stays as it is.
            if (results.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    fragment.showDropdown(et, results)
                }
            }
        }
    } catch (e: Exception) {
        Log.e("SEARCH", "error: ${e.message}", e)
    }
}
