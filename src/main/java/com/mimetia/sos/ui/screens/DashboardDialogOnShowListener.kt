/*
 * Passes a dialog's show event to DashboardFragment.onDialogShown, along with the dialog, the six
 * text views, the context and the fragment captured when the listener was built.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView

/** OnShowListener forwarder. */
internal class DashboardDialogOnShowListener(
    private val dialog: AlertDialog, private val text1: TextView,
    private val text2: TextView, private val text3: TextView,
    private val context: Context, private val text4: TextView,
    private val fragment: DashboardFragment, private val text5: TextView,
    private val text6: TextView
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // The shown DialogInterface goes last, after all captured values.
        DashboardFragment.onDialogShown(dialog, text1, text2, text3, context, text4, fragment, text5, text6, di)
    }
}
