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
class ExpensesFragmentOnClickListener7(val busy: Ref.BooleanRef, val text: EditText, val list: List<String>, val spinner: Spinner, val fragment: ExpensesFragment, val selected: Ref.ObjectRef<JsonObject?>, val text2: EditText, val list2: List<String>, val spinner2: Spinner, val list3: List<String>, val spinner3: Spinner, val item: ExpenseItem?, val dialog: AlertDialog, val context: Context) : View.OnClickListener {
    public override fun onClick(view: View?) {
        ExpensesFragment.onEditorSavePrintClick(busy, text, list, spinner, fragment, selected, text2, list2, spinner2, list3, spinner3, item, dialog, context, view)
    }
}
