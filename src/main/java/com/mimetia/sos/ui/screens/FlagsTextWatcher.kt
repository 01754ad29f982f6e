/*
 * Adapts a list of flag checks into a TextWatcher. After each edit it runs every check in list
 * order, and an empty list does nothing.
 */
package com.mimetia.sos.ui.screens

import android.text.Editable
import android.text.TextWatcher

// Re-runs every flag check after the text changes
class FlagsTextWatcher(private val flags: List<() -> Unit>) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(e: Editable) { flags.forEach { it() } }
    }
