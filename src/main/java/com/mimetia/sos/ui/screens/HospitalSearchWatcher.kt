/*
 * Reloads hospital suggestions on each edit of the hospital field. The job holder, item list and
 * adapter are shared with BuildForm3.loadHospitals through refs, so every call works on the same
 * state.
 */
package com.mimetia.sos.ui.screens

import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/** Live hospital search — reloads hospitals for the typed query */
class HospitalSearchWatcher(
    private val hospSuppress: Ref.BooleanRef,
    private val acHospital: AutoCompleteTextView,
    private val fragment: NewPatientFragment,
    private val hospJob: Ref.ObjectRef<Job?>,
    private val hospItems: MutableList<String>,
    private val hospAdapter: NoFilterAdapter
) : TextWatcher {
    override fun afterTextChanged(e: Editable?) {
        // While hospSuppress is set, or while the field lacks focus, edits cause no reload.
        if (hospSuppress.element) return
        if (!acHospital.hasFocus()) return
        val q = e?.toString()?.trim() ?: ""
        BuildForm3.loadHospitals(fragment, hospJob, hospItems, hospAdapter, acHospital, q)
    }
    override fun beforeTextChanged(s: CharSequence?, st: Int, co: Int, af: Int) {}
    override fun onTextChanged(s: CharSequence?, st: Int, be: Int, co: Int) {}
}
