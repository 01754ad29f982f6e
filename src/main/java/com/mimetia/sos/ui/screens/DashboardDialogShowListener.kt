/*
 * Adapts a dialog's show event into a call to DashboardFragment.onDialogShown, passing along the
 * dialog, the six text views, the context and the fragment captured at construction, plus the
 * shown DialogInterface.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView

class DashboardDialogShowListener(private val dialog: AlertDialog, private val firstView: TextView, private val secondView: TextView, private val thirdView: TextView, private val context: Context, private val fourthView: TextView, private val fragment: DashboardFragment, private val fifthView: TextView, private val sixthView: TextView) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        DashboardFragment.onDialogShown(dialog, firstView, secondView, thirdView, context, fourthView, fragment, fifthView, sixthView, di)
    }
}
