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
 * Save handler with no logic of its own: everything goes to onEditorSaveClick, including item,
 * which may be null.
 */
class ExpensesFragmentSaveListener(val busy: Ref.BooleanRef, val amountField: EditText, val categories: List<String>, val categorySpinner: Spinner, val fragment: ExpensesFragment, val lastRequestBody: Ref.ObjectRef<JsonObject?>, val notesField: EditText, val employeeIds: List<String>, val employeeSpinner: Spinner, val vehicleIds: List<String>, val vehicleSpinner: Spinner, val item: ExpenseItem?, val dialog: AlertDialog, val context: Context) : View.OnClickListener {
    public override fun onClick(view: View?) {
        ExpensesFragment.onEditorSaveClick(busy, amountField, categories, categorySpinner, fragment, lastRequestBody, notesField, employeeIds, employeeSpinner, vehicleIds, vehicleSpinner, item, dialog, context, view)
    }
}
