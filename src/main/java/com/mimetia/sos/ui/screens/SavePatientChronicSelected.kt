/*
 * Selector returning the second string of a pair, for example in joinToString.
 */
package com.mimetia.sos.ui.screens

internal object SavePatientChronicSelected : Function1<Pair<String, String>, CharSequence> {
        override fun invoke(pair: Pair<String, String>) = pair.second
    }
