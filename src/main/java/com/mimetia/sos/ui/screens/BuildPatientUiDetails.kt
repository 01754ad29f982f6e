/*
 * Adds labelled info rows to a patient card through formHelper.infoRow: an optional receipt
 * number, a route line from the patient's origin and destination cities, and an optional phone
 * number. Optional rows are skipped when their field is null or empty, while the route row always
 * appears.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.LinearLayout

import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr

class BuildPatientUiDetails(private val patient: Patient, private val formHelper: FormHelper, private val ctx: Context) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
                    // The non-null assertion below holds because the guard has just checked
                    // isNullOrEmpty.
                    if (!patient.receiptNumber.isNullOrEmpty()) card.addView(
                        formHelper.infoRow(
                            ctx,
                            Tr.t("رقم السند"),
                            patient.receiptNumber!!
                        )
                    )
                    // A missing city shows as "-". The arrow depends on the language: English gets
                    // →, any other language gets ←. For example, cities A and B read "A → B" in
                    // English.
                    card.addView(
                        formHelper.infoRow(
                            ctx,
                            Tr.t("المسار"),
                            "${Tr.t(patient.fromCity ?: "-")} ${if (Tr.isEn) "→" else "←"} ${Tr.t(patient.toCity ?: "-")}"
                        )
                    )
                    if (!patient.phone.isNullOrEmpty()) card.addView(
                        formHelper.infoRow(
                            ctx,
                            Tr.t("📱 الهاتف"),
                            patient.phone!!
                        )
                    )
    }
}
