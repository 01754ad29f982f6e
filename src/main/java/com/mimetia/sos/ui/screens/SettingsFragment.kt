/*
 * Builds the center settings form. When the view is created it fetches the current settings from
 * ApiClient, and once they arrive it fills five cards of text fields, keeping each field in one of
 * the lateinit properties. The save button sends the text of every field back as one JSON object
 * through updateSettings. Both network calls run in coroutines tied to the view lifecycle, so they
 * are cancelled when the view is destroyed. The fields exist only after the fetch succeeds, so
 * saving depends on the load finishing first.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.Tr

import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    /**
     * Each of these fields is assigned only inside the load coroutine in onViewCreated. Until that
     * runs, reading any of them throws UninitializedPropertyAccessException, and saveSettings
     * reads all seventeen.
     */
    lateinit var etCenterAr: EditText
    lateinit var etCenterEn: EditText
    lateinit var etCenterHe: EditText
    lateinit var etEmergency: EditText
    lateinit var etPhone: EditText
    lateinit var etPhone2: EditText
    lateinit var etAddress: EditText
    lateinit var etEmail: EditText
    lateinit var etInvTitleAr: EditText
    lateinit var etInvTitleEn: EditText
    lateinit var etFooterText: EditText
    lateinit var etBankAcc: EditText
    lateinit var etBankInfo: EditText
    lateinit var etCardColor: EditText
    lateinit var etBackAr: EditText
    lateinit var etBackEn: EditText
    lateinit var etBackHe: EditText

    /**
     * attachToRoot is false because the fragment framework attaches the returned root itself.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View =
        i.inflate(R.layout.fragment_form, c, false)

    override fun onViewCreated(view: View, s: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text = Tr.t("⚙️ إعدادات المركز")
        // Back goes through the activity's dispatcher, so it behaves the same as the system back
        // action.
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        val container = view.findViewById<LinearLayout>(R.id.formContainer)
        // The spinner is shown before the fetch starts and is hidden in both the success path and
        // the failure path.
        view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // For an unsuccessful response, Retrofit's body() is null, so an error status still
                // builds the form with defaults instead of reaching the catch.
                val settings = ApiClient.get().getSettings().body()
                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                val ctx = requireContext()

                // كرد بيانات المركز
                container.addView(FormHelper.card(ctx, Tr.t("🏥 بيانات المركز")) {
                    etCenterAr = FormHelper.field(ctx, Tr.t("اسم المركز عربي *"), settings?.centerAr.orEmpty()); addView(etCenterAr)
                    // Each field is created, stored in its property and added to its card in one
                    // statement. This keeps the property and the view on screen the same instance
                    // that saveSettings later reads.
                    etCenterEn = FormHelper.field(ctx, "Center Name English",          settings?.centerEn.orEmpty()); addView(etCenterEn)
                    etCenterHe = FormHelper.field(ctx, "שם המרכז עברית",               settings?.centerHe.orEmpty()); addView(etCenterHe)
                })

                // كرد أرقام التواصل
                container.addView(FormHelper.card(ctx, Tr.t("📞 أرقام التواصل")) {
                    etEmergency = FormHelper.field(ctx, Tr.t("رقم الطوارئ"),   settings?.emergencyNum.orEmpty(), InputType.TYPE_CLASS_PHONE); addView(etEmergency)
                    etPhone     = FormHelper.field(ctx, Tr.t("الهاتف"),         settings?.phone.orEmpty(), InputType.TYPE_CLASS_PHONE); addView(etPhone)
                    etPhone2    = FormHelper.field(ctx, Tr.t("الهاتف 2"),       settings?.phone2.orEmpty(), InputType.TYPE_CLASS_PHONE); addView(etPhone2)
                    etAddress   = FormHelper.field(ctx, Tr.t("العنوان"),         settings?.address.orEmpty()); addView(etAddress)
                    etEmail     = FormHelper.field(ctx, Tr.t("البريد الإلكتروني"),       settings?.email.orEmpty(), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); addView(etEmail)
                })

                // كرد الفاتورة
                container.addView(FormHelper.card(ctx, Tr.t("🧾 إعدادات الفاتورة")) {
                    etInvTitleAr = FormHelper.field(ctx, Tr.t("عنوان الفاتورة عربي"), settings?.invoiceTitleAr ?: "سند قبض"); addView(etInvTitleAr)
                    // The Arabic invoice title falls back to a fixed text only when the value is
                    // null, and an empty string from the server stays empty.
                    etInvTitleEn = FormHelper.field(ctx, "Invoice Title English", settings?.invoiceTitleEn.orEmpty()); addView(etInvTitleEn)
                    etFooterText = FormHelper.field(ctx, Tr.t("نص أسفل الفاتورة"),      settings?.footerText.orEmpty()); addView(etFooterText)
                })

                // كرد البنك
                container.addView(FormHelper.card(ctx, Tr.t("🏦 معلومات البنك")) {
                    etBankAcc  = FormHelper.field(ctx, Tr.t("رقم الحساب"),     settings?.bankAccount.orEmpty()); addView(etBankAcc)
                    etBankInfo = FormHelper.field(ctx, Tr.t("معلومات البنك"), settings?.bankInfo.orEmpty()); addView(etBankInfo)
                })

                // كرد البطاقة
                container.addView(FormHelper.card(ctx, Tr.t("🪪 إعدادات البطاقة")) {
                    etCardColor = FormHelper.field(ctx, Tr.t("لون البطاقة (مثال: #1D4ED8)"), settings?.cardColor ?: "#1D4ED8"); addView(etCardColor)
                    // The card color uses the same null-only default of "#1D4ED8". Its text is
                    // sent back exactly as typed, and nothing checks that it parses as a color.
                    addView(FormHelper.section(ctx, Tr.t("نص ظهر البطاقة — عربي")))
                    // The back-text fields use multilineField instead of FormHelper.field, and
                    // each is preceded by a section heading. The order of the addView calls fixes
                    // these heading-then-field pairs on screen.
                    etBackAr = multilineField(ctx, settings?.backTextAr.orEmpty()); addView(etBackAr)
                    addView(FormHelper.section(ctx, "Back Text — English"))
                    etBackEn = multilineField(ctx, settings?.backTextEn.orEmpty()); addView(etBackEn)
                    addView(FormHelper.section(ctx, Tr.t("\u05e0\u0635 \u0638\u0647\u0631 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u2014 \u05e2\u05d1\u05e8\u05d9\u05ea")))
                    etBackHe = multilineField(ctx, settings?.backTextHe.orEmpty()); addView(etBackHe)
                })

            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // On failure, the exception message is appended to the container as a section in
                // place of the cards.
                view.findViewById<ProgressBar>(R.id.progressForm).visibility = View.GONE
                container.addView(FormHelper.section(requireContext(), Tr.t("خطأ: ${e.message}")))
            }
        }

        // This listener is attached right away, before the fetch finishes. Tapping save early
        // reaches the unset fields and ends in the error toast from saveSettings.
        view.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener { saveSettings() }
    }

    /**
     * Builds a full-width EditText that is at least three lines tall and wraps its height, so it
     * grows with its text. Padding and margins are raw pixel values rather than dp, so their size
     * on screen varies with density.
     */
    fun multilineField(ctx: Context, value: String): EditText {
        val et = EditText(ctx)
        et.setText(value)
        et.textSize = 13f
        et.minLines = 3
        et.setTextColor(Color.parseColor("#111827"))
        et.background = ctx.getDrawable(R.drawable.bg_input_field)
        et.setPadding(28, 24, 28, 24)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(0, 0, 0, 12)
        et.layoutParams = lp
        return et
    }

    /**
     * Gathers the text of all seventeen fields into a JSON object keyed by snake_case names and
     * sends it in one updateSettings call. Every key is always included, so a cleared field is
     * sent as an empty string rather than being left out.
     */
    private fun saveSettings() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val body = JsonObject().apply {
                    addProperty("center_ar",         etCenterAr.text.toString())
                    addProperty("center_en",         etCenterEn.text.toString())
                    addProperty("center_he",         etCenterHe.text.toString())
                    addProperty("emergency_num",     etEmergency.text.toString())
                    addProperty("phone",             etPhone.text.toString())
                    addProperty("phone2",            etPhone2.text.toString())
                    addProperty("address",           etAddress.text.toString())
                    addProperty("email",             etEmail.text.toString())
                    addProperty("invoice_title_ar",  etInvTitleAr.text.toString())
                    addProperty("invoice_title_en",  etInvTitleEn.text.toString())
                    addProperty("footer_text",       etFooterText.text.toString())
                    addProperty("bank_account",      etBankAcc.text.toString())
                    addProperty("bank_info",         etBankInfo.text.toString())
                    addProperty("card_color",        etCardColor.text.toString())
                    addProperty("back_text_ar",      etBackAr.text.toString())
                    addProperty("back_text_en",      etBackEn.text.toString())
                    addProperty("back_text_he",      etBackHe.text.toString())
                }
                // If the user leaves the screen during this call, the wait for the reply is
                // cancelled, although the request may already have reached the server.
                val r = ApiClient.get().updateSettings(body)
                // A non-2xx reply shows its HTTP status code, while only exceptions such as
                // network failures reach the catch.
                if (r.isSuccessful)
                    Toast.makeText(requireContext(), Tr.t("✅ تم حفظ الإعدادات"), Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(requireContext(), Tr.t("❌ خطأ ${r.code()}"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // This catch also receives the UninitializedPropertyAccessException thrown when
                // save runs before the load has built the fields, and it shows that exception's
                // message.
                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
