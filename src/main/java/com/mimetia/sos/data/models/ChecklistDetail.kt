/*
 * Holds one checklist record read from JSON with Gson: header text such as car number, staff
 * names, date, shift and remarks, a nested quantities map, and one Boolean per inspected item in
 * two groups, car items and medical and protective items. Each @SerializedName annotation ties a
 * camelCase property to its snake_case JSON key, and properties without one use their own name as
 * the key. getField reads those same Booleans back by their JSON key string, so code that walks a
 * list of item keys can look up each value without a hand-written property access per item. The
 * class has no mutable state and no required call order.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * All constructor parameters have defaults, so Kotlin also emits a no-argument constructor on the
 * JVM; Gson can use it, and a key missing from the JSON then keeps its default, meaning false for
 * an item, null for most header fields and "" for createdAt. Example: a response containing only
 * {"id": 7, "body": true} yields id 7, body true and every other item false. The values in
 * quantities are typed Any, so with Gson's default handling a JSON number inside an inner map
 * arrives as a Double (3 is read as 3.0), and callers must convert it before using it as a count.
 * Because this is a data class, equality and copy cover every listed property, including
 * quantities. When adding an item, give it a default and an annotation whose key matches the
 * branch added to getField.
 */
data class ChecklistDetail(
    val id: Int = 0,
    @SerializedName("car_number") val carNumber: String? = null,
    @SerializedName("paramedic_name") val paramedicName: String? = null,
    @SerializedName("supervisor_name") val supervisorName: String? = null,
    @SerializedName("check_date") val checkDate: String? = null,
    @SerializedName("car_type") val carType: String? = null,
    val shift: String? = null,
    val remarks: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    val quantities: Map<String, Map<String, Any>>? = null,
    // Car items
    val body: Boolean = false,
    val paint: Boolean = false,
    val mirror: Boolean = false,
    val tires: Boolean = false,
    val windows: Boolean = false,
    val clean: Boolean = false,
    val lights: Boolean = false,
    val wiper: Boolean = false,
    val emergency: Boolean = false,
    val horn: Boolean = false,
    val radio: Boolean = false,
    val siren: Boolean = false,
    val radiator: Boolean = false,
    val battery: Boolean = false,
    @SerializedName("break_fluid") val breakFluid: Boolean = false,
    @SerializedName("oil_level") val oilLevel: Boolean = false,
    @SerializedName("tow_rope") val towRope: Boolean = false,
    val cables: Boolean = false,
    @SerializedName("er_triangular") val erTriangular: Boolean = false,
    @SerializedName("fire_extinguisher") val fireExtinguisher: Boolean = false,
    val jack: Boolean = false,
    @SerializedName("spot_light") val spotLight: Boolean = false,
    @SerializedName("license_papers") val licensePapers: Boolean = false,
    @SerializedName("case_forms") val caseForms: Boolean = false,
    // Medical and protective items
    @SerializedName("o2_m") val o2M: Boolean = false,
    @SerializedName("o2_s") val o2S: Boolean = false,
    @SerializedName("electric_suction") val electricSuction: Boolean = false,
    @SerializedName("manual_suction") val manualSuction: Boolean = false,
    @SerializedName("ambo_bag") val amboBag: Boolean = false,
    @SerializedName("jump_kit") val jumpKit: Boolean = false,
    @SerializedName("pocket_mask") val pocketMask: Boolean = false,
    @SerializedName("neck_collars") val neckCollars: Boolean = false,
    @SerializedName("resuscitation_kit") val resuscitationKit: Boolean = false,
    @SerializedName("long_spinal") val longSpinal: Boolean = false,
    @SerializedName("short_spinal") val shortSpinal: Boolean = false,
    @SerializedName("scoop_stretcher") val scoopStretcher: Boolean = false,
    @SerializedName("air_splints") val airSplints: Boolean = false,
    @SerializedName("ferno_stretcher") val fernoStretcher: Boolean = false,
    @SerializedName("foldable_stretcher") val foldableStretcher: Boolean = false,
    @SerializedName("wheel_chair") val wheelChair: Boolean = false,
    val stethoscope: Boolean = false,
    @SerializedName("clothes_scissor") val clothesScissor: Boolean = false,
    @SerializedName("electronic_sphyg") val electronicSphyg: Boolean = false,
    @SerializedName("manual_sphyg") val manualSphyg: Boolean = false,
    val laryngoscope: Boolean = false,
    @SerializedName("gluco_meter") val glucoMeter: Boolean = false,
    @SerializedName("pulse_oximeter") val pulseOximeter: Boolean = false,
    val ventilator: Boolean = false,
    val defibrillator: Boolean = false,
    @SerializedName("sharp_container") val sharpContainer: Boolean = false,
    @SerializedName("gauze_pad") val gauzePad: Boolean = false,
    @SerializedName("field_bandage") val fieldBandage: Boolean = false,
    @SerializedName("et_tube") val etTube: Boolean = false,
    @SerializedName("micro_dropper") val microDropper: Boolean = false,
    val arteries: Boolean = false,
    val blankets: Boolean = false,
    val pillows: Boolean = false,
    @SerializedName("o2_face_mask") val o2FaceMask: Boolean = false,
    @SerializedName("o2_nasal_cannula") val o2NasalCannula: Boolean = false,
    @SerializedName("oral_airway") val oralAirway: Boolean = false,
    @SerializedName("metal_splints") val metalSplints: Boolean = false,
    @SerializedName("kidney_receiver") val kidneyReceiver: Boolean = false,
    @SerializedName("urinal_bottle") val urinalBottle: Boolean = false,
    @SerializedName("plasters_roll") val plastersRoll: Boolean = false,
    @SerializedName("iv_cannula") val ivCannula: Boolean = false,
    @SerializedName("triangular_bandage") val triangularBandage: Boolean = false,
    @SerializedName("normal_saline") val normalSaline: Boolean = false,
    val dextrose: Boolean = false,
    @SerializedName("ringer_lactate") val ringerLactate: Boolean = false,
    @SerializedName("non_sterile_gloves") val nonSterileGloves: Boolean = false,
    @SerializedName("crep_bandage") val crepBandage: Boolean = false,
    val tourniquet: Boolean = false,
    @SerializedName("delivery_kit") val deliveryKit: Boolean = false,
    @SerializedName("quick_cold") val quickCold: Boolean = false,
    val syringes: Boolean = false,
    @SerializedName("iv_tube") val ivTube: Boolean = false,
    @SerializedName("ceramic_plates") val ceramicPlates: Boolean = false,
    @SerializedName("kevlar_sheet") val kevlarSheet: Boolean = false,
) {
    // Matches the key exactly and case-sensitively against the JSON key names, not the Kotlin
    // property names, and returns the stored Boolean for that item. Example:
    // getField("break_fluid") returns breakFluid, while getField("breakFluid") or getField("Body")
    // reaches the else branch and returns false. Any key without a branch gives false, the same
    // result as an item that was present in the JSON but left unchecked, so a caller cannot tell a
    // misspelled key from an unticked item. Header fields, id and quantities have no branch and
    // also read as false through this method. An item property added to the constructor without a
    // matching branch here will always read as false through getField, even when the JSON sets it
    // to true. Keep each branch key identical to the @SerializedName value, or to the property
    // name where there is no annotation, so that both paths agree on the same string.
    fun getField(key: String): Boolean = when (key) {
        "body" -> body; "paint" -> paint; "mirror" -> mirror; "tires" -> tires
        "windows" -> windows; "clean" -> clean; "lights" -> lights; "wiper" -> wiper
        "emergency" -> emergency; "horn" -> horn; "radio" -> radio; "siren" -> siren
        "radiator" -> radiator; "battery" -> battery; "break_fluid" -> breakFluid
        "oil_level" -> oilLevel; "tow_rope" -> towRope; "cables" -> cables
        "er_triangular" -> erTriangular; "fire_extinguisher" -> fireExtinguisher
        "jack" -> jack; "spot_light" -> spotLight; "license_papers" -> licensePapers
        "case_forms" -> caseForms; "o2_m" -> o2M; "o2_s" -> o2S
        "electric_suction" -> electricSuction; "manual_suction" -> manualSuction
        "ambo_bag" -> amboBag; "jump_kit" -> jumpKit; "pocket_mask" -> pocketMask
        "neck_collars" -> neckCollars; "resuscitation_kit" -> resuscitationKit
        "long_spinal" -> longSpinal; "short_spinal" -> shortSpinal
        "scoop_stretcher" -> scoopStretcher; "air_splints" -> airSplints
        "ferno_stretcher" -> fernoStretcher; "foldable_stretcher" -> foldableStretcher
        "wheel_chair" -> wheelChair; "stethoscope" -> stethoscope
        "clothes_scissor" -> clothesScissor; "electronic_sphyg" -> electronicSphyg
        "manual_sphyg" -> manualSphyg; "laryngoscope" -> laryngoscope
        "gluco_meter" -> glucoMeter; "pulse_oximeter" -> pulseOximeter
        "ventilator" -> ventilator; "defibrillator" -> defibrillator
        "sharp_container" -> sharpContainer; "gauze_pad" -> gauzePad
        "field_bandage" -> fieldBandage; "et_tube" -> etTube
        "micro_dropper" -> microDropper; "arteries" -> arteries
        "blankets" -> blankets; "pillows" -> pillows
        "o2_face_mask" -> o2FaceMask; "o2_nasal_cannula" -> o2NasalCannula
        "oral_airway" -> oralAirway; "metal_splints" -> metalSplints
        "kidney_receiver" -> kidneyReceiver; "urinal_bottle" -> urinalBottle
        "plasters_roll" -> plastersRoll; "iv_cannula" -> ivCannula
        "triangular_bandage" -> triangularBandage; "normal_saline" -> normalSaline
        "dextrose" -> dextrose; "ringer_lactate" -> ringerLactate
        "non_sterile_gloves" -> nonSterileGloves; "crep_bandage" -> crepBandage
        "tourniquet" -> tourniquet; "delivery_kit" -> deliveryKit
        "quick_cold" -> quickCold; "syringes" -> syringes
        "iv_tube" -> ivTube; "ceramic_plates" -> ceramicPlates
        "kevlar_sheet" -> kevlarSheet
        else -> false
    }
}
