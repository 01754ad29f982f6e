package com.mimetia.sos.ui.screens

import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * TextWatcher del input del hospital. Mientras tiene el foco y NO está el supress
 * activo, recarga la lista de hospitales con el texto tecleado.
 */
class HospitalTextWatcher(
    private val hospSuppress: Ref.BooleanRef,
    private val acHospital: AutoCompleteTextView,
    private val fragment: NewPatientFragment,
    private val hospJob: Ref.ObjectRef<Job?>,
    private val hospItems: MutableList<String>,
    private val hospAdapter: NoFilterAdapter,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) {
        // Text set from code while the suppress flag is on, or while the field has no focus, never
        // reloads the list.
        if (hospSuppress.element || !acHospital.hasFocus()) return
        // A null Editable counts as empty text. The query is trimmed, so whitespace-only input
        // searches with "".
        val norm = e?.toString()?.trim() ?: ""
        loadHospitals(fragment, hospJob, hospItems, hospAdapter, acHospital, norm)
    }
}
