/*
 * Splits a multi-value autocomplete field at Latin or Arabic commas and puts a comma and a space
 * after each chosen suggestion.
 */
package com.mimetia.sos.ui.screens

import android.widget.MultiAutoCompleteTextView

/** Splits on , or ، so each autocomplete suggestion inserts normally into the field */
class CommaTokenizer : MultiAutoCompleteTextView.Tokenizer {
    override fun findTokenStart(t: CharSequence, cursor: Int): Int {
        var i = cursor
        // Walks back to just after the previous separator and then skips spaces. In "a, bc" with
        // the cursor at 5, the loop stops at 2 and the token start becomes 3.
        while (i > 0 && !isSep(t[i - 1])) i--
        // Skip leading spaces
        while (i < cursor && t[i] == ' ') i++
        return i
    }
    override fun findTokenEnd(t: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i < t.length && !isSep(t[i])) i++
        return i
    }
    override fun terminateToken(t: CharSequence): CharSequence = "$t, "  // inserts "word, "
    private fun isSep(ch: Char) = ch == ',' || ch == '،'
}
