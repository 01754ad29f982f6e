/*
 * Holds a center's display and contact settings for Gson, mapping snake_case JSON keys onto
 * properties; names, back text and invoice titles come in per-language variants.
 */
package com.mimetia.sos.data.models

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so a no-argument constructor exists and any key missing from the
 * JSON keeps its default.
 */
data class CenterSettings(
    @SerializedName("center_ar") val centerAr: String = "",
    @SerializedName("center_en") val centerEn: String = "",
    @SerializedName("center_he") val centerHe: String = "",
    @SerializedName("emergency_num") val emergencyNum: String = "",
    val phone: String = "",
    val phone2: String = "",
    @SerializedName("logo_path") val logoPath: String = "",
    @SerializedName("card_color") val cardColor: String = "#1D4ED8",
    val address: String = "",
    val email: String = "",
    @SerializedName("invoice_title_ar") val invoiceTitleAr: String = "سند قبض",
    @SerializedName("invoice_title_en") val invoiceTitleEn: String = "",
    @SerializedName("bank_info") val bankInfo: String = "",
    @SerializedName("bank_account") val bankAccount: String = "",
    @SerializedName("back_text_ar") val backTextAr: String = "",
    @SerializedName("back_text_en") val backTextEn: String = "",
    @SerializedName("back_text_he") val backTextHe: String = "",
    @SerializedName("footer_text") val footerText: String = ""
)
