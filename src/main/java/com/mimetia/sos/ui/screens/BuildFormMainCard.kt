/*
 * Fills a patient form card with name, phone, ID, age, gender, blood type, address and
 * accident-scene inputs, seeded from the given patient or left blank when it is null. When invoked
 * with the card, it stores each new view in a fragment field and adds it to the card in call
 * order, so the card shows the fields in that order. The name and ID views are then passed to the
 * fragment's autocomplete setup.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper

class BuildFormMainCard(
    private val patient: Patient?,
    private val fragment: NewPatientFragment,
    private val helper: FormHelper,
    private val ctx: Context,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        // الاسم الرباعي (من البحث المقترح عند بداية الكتابة).
        // Al editar un paciente, nombre/padre/apellido se unen para mostrarlo completo en una sola caja.
        val joinedName = listOfNotNull(
            patient?.name?.trim()?.takeIf { it.isNotEmpty() },
            patient?.fatherName?.trim()?.takeIf { it.isNotEmpty() },
            patient?.familyName?.trim()?.takeIf { it.isNotEmpty() },
        ).joinToString(" ")
        // Blank parts are dropped before joining, so name "Ali", father " " and family "Hasan"
        // show as "Ali Hasan".
        fragment.etFullName = helper.field(ctx, "الاسم الرباعي *", joinedName).also {
            card.addView(it)
        }
        // Both fields point at the same view, so code reading either one gets the full joined
        // name.
        fragment.etName = fragment.etFullName
        fragment.setupNameAutocomplete(fragment.etFullName)

        // Tipo de entrada: 3 para el teléfono, 2 para la identidad y la edad.
        fragment.etPhone = helper.field(ctx, "الهاتف", patient?.phone ?: "", InputType.TYPE_CLASS_PHONE).also { card.addView(it) }
        fragment.etId = helper.field(ctx, "رقم الهوية", patient?.idNumber ?: "", InputType.TYPE_CLASS_NUMBER).also { card.addView(it) }
        fragment.setupIdAutocomplete(fragment.etId)
        fragment.etAge = helper.field(ctx, "العمر", patient?.age?.toString() ?: "", InputType.TYPE_CLASS_NUMBER).also { card.addView(it) }
        // الجنس — خيارات عربية
        val genderLabels = listOf("ذكر", "أنثى")
        // Any gender other than "female", including null, preselects the male label.
        fragment.spGender = helper.spinner(
            ctx, genderLabels, if (patient?.gender == "female") "أنثى" else "ذكر"
        ).also { card.addView(it) }
        card.addView(helper.section(ctx, "فصيلة الدم"))
        // A null or unlisted blood type falls back to the first listed one, so the spinner is
        // always given a value it holds.
        val bt = patient?.bloodType?.takeIf { it in fragment.bloodTypes } ?: fragment.bloodTypes[0]
        fragment.spBlood = helper.spinner(ctx, fragment.bloodTypes, bt).also { card.addView(it) }
        fragment.etAddress = helper.field(ctx, "العنوان", patient?.address ?: "").also { card.addView(it) }
        fragment.etAccidentScene = helper.field(ctx, "مكان الحادث", patient?.accidentScene ?: "").also { card.addView(it) }
    }
}
