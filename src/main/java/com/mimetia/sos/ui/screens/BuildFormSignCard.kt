/*
 * Adds paramedic and nurse name inputs to the signature card and stores both views in the
 * fragment, seeding them from the patient being edited.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.widget.LinearLayout
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.SessionManager

class BuildFormSignCard(
    private val ctx: Context,
    private val fragment: NewPatientFragment,
    private val helper: FormHelper,
    private val patient: Patient?,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        // المسعف: nuevo parte → usuario logueado; editar parte existente → su sigParamedic guardado
        val myName = SessionManager(ctx).user?.let { me ->
            (me.fullName?.trim()?.takeIf { it.isNotEmpty() } ?: me.username)
        } ?: ""
        // A saved non-blank paramedic name wins. Otherwise a new form (null patient) gets the
        // current user's name, and an existing patient's field stays empty.
        val paramedicSeed = patient?.sigParamedic?.takeIf { it.isNotBlank() } ?: if (patient == null) myName else ""
        fragment.etSigParamedic = helper.field(ctx, "اسم المسعف", paramedicSeed).also { card.addView(it) }
        fragment.etSigNurse = helper.field(ctx, "اسم الممرض", patient?.sigNurse ?: "").also { card.addView(it) }
    }
}
