package com.mimetia.sos.ui.screens

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.mimetia.sos.data.models.ExpenseItem
import kotlin.jvm.internal.Ref

/**
 * Takes the same arguments as the plain save listener but calls onEditorSavePrintClick, so keep
 * both parameter lists in step.
 */
class ExpensesFragmentSavePrintListener(val busy: Ref.BooleanRef, val amountField: EditText, val categories: List<String>, val categorySpinner: Spinner, val fragment: ExpensesFragment, val lastRequestBody: Ref.ObjectRef<JsonObject?>, val notesField: EditText, val employeeIds: List<String>, val employeeSpinner: Spinner, val vehicleIds: List<String>, val vehicleSpinner: Spinner, val item: ExpenseItem?, val dialog: AlertDialog, val context: Context) : View.OnClickListener {
    public override fun onClick(view: View?) {
        ExpensesFragment.onEditorSavePrintClick(busy, amountField, categories, categorySpinner, fragment, lastRequestBody, notesField, employeeIds, employeeSpinner, vehicleIds, vehicleSpinner, item, dialog, context, view)
    }
}
