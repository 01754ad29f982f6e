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

class DashboardDialogShowListener(private val dialog: AlertDialog, private val networkView: TextView, private val internetView: TextView, private val serverView: TextView, private val context: Context, private val latencyView: TextView, private val fragment: DashboardFragment, private val pendingSyncView: TextView, private val overallView: TextView) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        DashboardFragment.onDialogShown(dialog, networkView, internetView, serverView, context, latencyView, fragment, pendingSyncView, overallView, di)
    }
}
