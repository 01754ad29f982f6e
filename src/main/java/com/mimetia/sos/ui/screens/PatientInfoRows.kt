/*
 * Appends FormHelper info rows to a form container in a fixed order: receipt number, route, then
 * phone, leaving out the optional rows when their values are absent.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.LinearLayout

import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper

/**
 * Patient info rows: receipt number, route, phone
 */
class PatientInfoRows(
    private val p: Patient,
    private val helper: FormHelper,
    private val ctx: Context
) {
    operator fun invoke(formContainer: LinearLayout) {
        // Added only when the receipt number is neither null nor empty.
        p.receiptNumber?.takeIf { it.isNotEmpty() }?.let {
            formContainer.addView(helper.infoRow(ctx, "رقم السند", it))
        }
        // The route row is always added; a missing city shows as "-", so a null fromCity with
        // toCity X reads "- ← X".
        formContainer.addView(helper.infoRow(ctx, "المسار", "${p.fromCity ?: "-"} ← ${p.toCity ?: "-"}"))
        // The !! is covered by the isNullOrEmpty check on the same line.
        if (!p.phone.isNullOrEmpty()) formContainer.addView(helper.infoRow(ctx, "📱 الهاتف", p.phone!!))
    }
}
