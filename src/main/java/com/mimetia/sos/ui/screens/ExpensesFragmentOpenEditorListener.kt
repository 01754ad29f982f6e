/*
 * Each time its spinner reports a selection, re-runs ExpensesFragment.syncEmployeeField with the
 * stored category list, both spinners and the employee label.
 */
package com.mimetia.sos.ui.screens

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

class ExpensesFragmentOpenEditorListener(val cats: List<String>, val spCat: Spinner, val empLabel: TextView, val spEmp: Spinner) : AdapterView.OnItemSelectedListener {
    public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        ExpensesFragment.syncEmployeeField(cats, spCat, empLabel, spEmp)
    }

    /**
     * Clearing the selection does nothing, so the employee field keeps its last state.
     */
    public override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
