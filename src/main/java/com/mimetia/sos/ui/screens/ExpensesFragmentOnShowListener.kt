package com.mimetia.sos.ui.screens

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.mimetia.sos.data.models.ExpenseItem
import kotlin.jvm.internal.Ref

/**
 * Passes the dialog, fields, spinners and the mutable busy and lastRequestBody holders on to
 * onEditorShow, so its changes reach anything holding the same refs.
 */
class ExpensesFragmentOnShowListener(val dialog: AlertDialog, val busy: Ref.BooleanRef, val amountField: EditText, val categories: List<String>, val categorySpinner: Spinner, val fragment: ExpensesFragment, val lastRequestBody: Ref.ObjectRef<JsonObject?>, val notesField: EditText, val employeeIds: List<String>, val employeeSpinner: Spinner, val vehicleIds: List<String>, val vehicleSpinner: Spinner, val item: ExpenseItem?, val context: Context) : DialogInterface.OnShowListener {
    public override fun onShow(di: DialogInterface?) {
        ExpensesFragment.onEditorShow(dialog, busy, amountField, categories, categorySpinner, fragment, lastRequestBody, notesField, employeeIds, employeeSpinner, vehicleIds, vehicleSpinner, item, context, di)
    }
}
