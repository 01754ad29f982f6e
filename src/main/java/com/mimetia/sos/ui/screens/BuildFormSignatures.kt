/*
 * Adds the two signature name fields to a card and stores them on the fragment. The paramedic name
 * defaults to the logged-in user only for a new patient; an edited record keeps its stored
 * signature or stays empty.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.LinearLayout
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr

/** Signature card — paramedic / nurse signature names. */
internal class BuildFormSignatures(
    private val context: Context,
    private val fragment: NewPatientFragment,
    private val helper: FormHelper,
    private val patient: Patient?
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
            // توقيع المسعف: الاسم الكامل، وإلا اسم المستخدم
            val currentUser = SessionManager(context).user
            // Uses the trimmed full name, or the username when the full name is null or empty;
            // with no session user the default is empty.
            val paramedicDefault = currentUser?.let {
                it.fullName?.trim().takeUnless { n -> n.isNullOrEmpty() } ?: it.username
            } ?: ""
            val paramedicPrefill = patient?.sigParamedic?.takeIf { it.isNotBlank() }
                ?: if (patient == null) paramedicDefault else ""
            fragment.etSigParamedic = helper.field(context, Tr.t("اسم المسعف"), paramedicPrefill)
            card.addView(fragment.etSigParamedic)
            fragment.etSigNurse = helper.field(context, Tr.t("اسم الممرض"), patient?.sigNurse ?: "")
            card.addView(fragment.etSigNurse)
    }
}
