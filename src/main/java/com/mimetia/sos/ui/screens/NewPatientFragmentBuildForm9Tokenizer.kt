/*
 * Splits autocomplete tokens at ASCII or Arabic commas; each completed token is followed by ", ".
 */
package com.mimetia.sos.ui.screens

internal class NewPatientFragmentBuildForm9Tokenizer : android.widget.MultiAutoCompleteTextView.Tokenizer {
        private fun isSep(c: Char) = c == ',' || c == '،'
        override fun findTokenStart(t: CharSequence, c: Int): Int {
            // Walks back to the character after the previous separator, then skips leading spaces
            // but never past c. For "a, bc" with c=5 the start is 3.
            var i = c; while (i > 0 && !isSep(t[i - 1])) i--
            while (i < c && t[i] == ' ') i++; return i
        }
        override fun findTokenEnd(t: CharSequence, c: Int): Int {
            var i = c; while (i < t.length) { if (isSep(t[i])) return i; i++ }; return t.length
        }
        override fun terminateToken(t: CharSequence) = "$t, "
    }
