/*
 * Acts on profile results for a typed ID q, either filling the form from an exact match or
 * offering a dropdown of choices.
 */
package com.mimetia.sos.ui.screens

import android.widget.EditText
import com.mimetia.sos.data.models.ProfileResult

internal class IdAutocompleteResults(
    private val results: List<ProfileResult>,
    private val q: String,
    private val fragment: NewPatientFragment,
    private val et: EditText
) {
        fun check() {
            // A fill happens only when there is exactly one result and its idNumber equals q.
            // Empty results do nothing.
            if (results.size == 1 && results[0].idNumber == q) {
                // The fill is skipped when this profile is already the one filled, so it does not
                // run again for the same profile.
                if (results[0].id != fragment.filledProfileId) fragment.fillFromProfile(results[0])
            } else if (results.isNotEmpty()) {
                fragment.showDropdown(et, results)
            }
        }
    }
