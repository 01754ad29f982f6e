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
 * Passes the dialog, fields, spinners and the mutable busy and selected holders on to
 * onEditorShow, so its changes reach anything holding the same refs.
 */
class ExpensesFragmentOnShowListener(val dialog: AlertDialog, val busy: Ref.BooleanRef, val text: EditText, val list: List<String>, val spinner: Spinner, val fragment: ExpensesFragment, val selected: Ref.ObjectRef<JsonObject?>, val text2: EditText, val list2: List<String>, val spinner2: Spinner, val list3: List<String>, val spinner3: Spinner, val item: ExpenseItem?, val context: Context) : DialogInterface.OnShowListener {
    public override fun onShow(di: DialogInterface?) {
        ExpensesFragment.onEditorShow(dialog, busy, text, list, spinner, fragment, selected, text2, list2, spinner2, list3, spinner3, item, context, di)
    }
}
