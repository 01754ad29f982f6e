/*
 * Recomputes the fragment's GCS total whenever an attached spinner changes its selection; clearing
 * a selection does nothing.
 */
package com.mimetia.sos.ui.screens

internal class GcsCardListener(
    private val fragment: NewPatientFragment
) : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, p: Int, id: Long) { fragment.updateGcsTotal() }
        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
    }
