/*
 * Fills the first form card with the patient's identity and scene fields. They are prefilled from
 * the given patient when editing and left empty when it is null. Each view is built through
 * FormHelper, stored on a NewPatientFragment property so the fragment can read it later, and then
 * added to the card, so the order of the addView calls is the on-screen order.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr

/** Card 1 — name, phone, id, age, gender, blood, address, scene. */
internal class BuildFormCard(
    private val patient: Patient?,
    private val fragment: NewPatientFragment,
    private val helper: FormHelper,
    private val context: Context
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
            // Full name field — in edit mode pre-fills the stored name parts joined by spaces
            // In new mode: empty
            val displayName = patient?.let { p ->
                listOfNotNull(
                    p.name?.trim()?.takeIf { it.isNotEmpty() },
                    p.fatherName?.trim()?.takeIf { it.isNotEmpty() },
                    p.familyName?.trim()?.takeIf { it.isNotEmpty() }
                ).joinToString(" ")
            } ?: ""
            // Blank or null name parts are dropped before joining, so name " X ", fatherName null
            // and familyName "Y" prefill as "X Y".
            fragment.etFullName = helper.field(context, Tr.t("الاسم الرباعي *"), displayName)
            card.addView(fragment.etFullName)

            // Keep etName pointing to the same field
            fragment.etName = fragment.etFullName

            // Name autocomplete
            fragment.setupNameAutocomplete(fragment.etFullName)

            // Phone
            fragment.etPhone = helper.field(context, Tr.t("الهاتف"), patient?.phone ?: "", InputType.TYPE_CLASS_PHONE)
            card.addView(fragment.etPhone)

            // ID
            fragment.etId = helper.field(context, Tr.t("رقم الهوية"), patient?.idNumber ?: "", InputType.TYPE_CLASS_NUMBER)
            card.addView(fragment.etId)
            // The ID autocomplete is attached only after etId has been created and assigned,
            // because it receives that field instance.
            fragment.setupIdAutocomplete(fragment.etId)

            // Age
            fragment.etAge = helper.field(context, Tr.t("العمر"),
                patient?.age?.toString() ?: "",
                InputType.TYPE_CLASS_NUMBER)
            card.addView(fragment.etAge)

            // Gender
            fragment.spGender = helper.spinner(context,
                listOf(Tr.t("ذكر"), Tr.t("أنثى")),
                if (patient?.gender == "female") Tr.t("أنثى") else Tr.t("ذكر")
            )
            // Only the stored value "female" selects the second gender entry; null, "male" or any
            // other value falls back to the first.
            card.addView(fragment.spGender)

            // Blood
            card.addView(helper.section(context, Tr.t("فصيلة الدم")))
            // A stored blood type that is absent or not in fragment.bloodTypes selects the first
            // entry, so that list must not be empty.
            fragment.spBlood = helper.spinner(context, fragment.bloodTypes,
                patient?.bloodType?.takeIf { it in fragment.bloodTypes } ?: fragment.bloodTypes[0])
            card.addView(fragment.spBlood)

            fragment.etAddress = helper.field(context, Tr.t("العنوان"), patient?.address ?: "")
            card.addView(fragment.etAddress)

            // ★ مكان الحادث
            fragment.etAccidentScene = helper.field(context, Tr.t("مكان الحادث"), patient?.accidentScene ?: "")
            card.addView(fragment.etAccidentScene)

    }
}
