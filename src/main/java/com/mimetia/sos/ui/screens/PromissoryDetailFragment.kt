/*
 * Shows one promissory note, looked up by the id passed in the fragment's arguments, as a
 * read-only set of cards added to a reused form layout. The center settings and the note list are
 * loaded inside a coroutine tied to the view's lifecycle. When offline, both come from the copies
 * cached in SessionManager. When online, both are fetched, cached on success, and read back from
 * the cache if the request throws. Once the note is found, the cards are built from top to bottom,
 * ending with a payment button for pending notes and a print button. The payment dialog posts the
 * status change and pops the back stack when the server accepts it.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.NetworkMonitor
import com.mimetia.sos.utils.PrintHelper
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PromissoryDetailFragment : Fragment() {

    /**
     * Id of the note to display; it stays 0 when no "id" argument was supplied, and 0 then simply
     * fails the lookup.
     */
    private var prId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "id" key must match the one written by newInstance; a mismatch leaves prId at 0.
        prId = arguments?.getInt("id") ?: 0
    }

    /**
     * Reuses the generic form layout, so onViewCreated retitles it and hides its save button
     * rather than inflating a dedicated screen.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvFormTitle).text = Tr.t("📝 الكمبيالة")
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        // The screen is display-only, so the form's save action is removed and actions are added
        // as buttons at the end of the container.
        view.findViewById<MaterialButton>(R.id.btnSave).visibility = View.GONE

        val container = view.findViewById<LinearLayout>(R.id.formContainer)
        val progress  = view.findViewById<ProgressBar>(R.id.progressForm)
        progress.visibility = View.VISIBLE

        // Launched on viewLifecycleOwner's scope so that loading and view building are cancelled
        // when the view is destroyed, not merely the fragment.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                // جلب إعدادات المركز (شعار، اسم، كوبون)
                val settings = if (!NetworkMonitor.isOnline.value) session.getSavedSettings()
                else try { ApiClient.get().getSettings().body()?.also{session.saveSettings(it)} }
                     catch(e:Exception){ session.getSavedSettings() }
                // The whole list is fetched and cached, then searched by id, so an offline visit
                // can only show notes present in the last cached list.
                val pr = if (!NetworkMonitor.isOnline.value) session.getSavedPromissories().find { it.id == prId }
                else try { ApiClient.get().getPromissories().body()?.also{session.savePromissories(it)}?.find{it.id==prId} }
                       catch(e:Exception){ session.getSavedPromissories().find{it.id==prId} }
                // A load cancelled because the fragment left ends here.
                if (!isAdded) return@launch
                // The spinner is hidden before the null check so that the not-found message is
                // shown without a spinner on screen.
                progress.visibility = View.GONE

                // return@launch ends only this coroutine; nothing else is added to the container.
                if (pr == null) { container.addView(FormHelper.section(requireContext(), Tr.t("لم يتم العثور على الكمبيالة"))); return@launch }

                // شعار ومعلومات المركز والهواتف
                val centerAr = settings?.centerAr ?: ""
                // FormHelper.card takes a builder lambda, and the addView calls inside it add
                // children to the card rather than to the outer container.
                container.addView(FormHelper.card(requireContext(), Tr.t("إلزام بالدفع")) {
                    // The logo is added only when logoPath is non-empty.
                    settings?.logoPath?.let { lp -> if(lp.isNotEmpty()){
                        val iv=ImageView(requireContext()).apply{
                            layoutParams=LinearLayout.LayoutParams(120,120).apply{gravity=Gravity.CENTER;bottomMargin=12}
                            scaleType=ImageView.ScaleType.FIT_CENTER
                        }
                        // The base URL's trailing slashes are trimmed before the path is appended,
                        // so a base ending in "/" plus a path starting with "/" yields a single
                        // slash between them.
                        Glide.with(this@PromissoryDetailFragment).load(session.baseUrl.trimEnd('/')+lp).into(iv)
                        addView(iv)
                    }}
                    addView(FormHelper.infoRow(requireContext(), Tr.t("المركز"), centerAr))
                    addView(FormHelper.infoRow(requireContext(), Tr.t("📱 هاتف"), settings?.phone ?: ""))
                    // The second phone row is added only when phone2 is non-empty; the first phone
                    // row is always added, with empty text if missing.
                    settings?.phone2?.takeIf{it.isNotEmpty()}?.let{ addView(FormHelper.infoRow(requireContext(), Tr.t("📱 هاتف 2"), it)) }
                })

                // معلومات الكمبيالة
                container.addView(FormHelper.card(requireContext(), Tr.t("📋 معلومات الكمبيالة")) {
                    // Optional fields use takeIf { isNotEmpty() } so that empty strings and nulls
                    // both omit the row.
                    pr.invoiceNumber?.takeIf{it.isNotEmpty()}?.let{ addView(FormHelper.infoRow(requireContext(), Tr.t("رقم الوصل"), it)) }
                    // When serviceDate is null, the first ten characters of createdAt are shown
                    // instead; an empty serviceDate is still shown as empty.
                    addView(FormHelper.infoRow(requireContext(), Tr.t("التاريخ"), pr.serviceDate ?: pr.createdAt.take(10)))
                    // Any status other than "paid" gets the pending label, even though only
                    // "pending" gets the payment button further down.
                    addView(FormHelper.infoRow(requireContext(), Tr.t("الحالة"), Tr.t(if(pr.status=="paid") "✅ مسدد" else "⏳ معلق")))
                    if (pr.status == "paid") {
                        pr.paidDate?.takeIf { it.isNotEmpty() }?.let { addView(FormHelper.infoRow(requireContext(), Tr.t("تاريخ التسديد"), it)) }
                        pr.receiptNumber?.takeIf { it.isNotEmpty() }?.let { addView(FormHelper.infoRow(requireContext(), Tr.t("رقم وصل التسديد"), it)) }
                        pr.paidByName?.takeIf { it.isNotEmpty() }?.let { name ->
                            val empId = pr.paidByEmpId ?: 0
                            // When empId is above zero, the arrow suffix marks the row as a link;
                            // a null or non-positive employee id leaves it as plain text.
                            val displayName = if (empId > 0) "$name  ›" else name
                            val row = FormHelper.infoRow(requireContext(), Tr.t("👤 سدّدها"), displayName)
                            if (empId > 0) {
                                row.isClickable = true
                                // The safe cast means the click does nothing when the host
                                // activity is not MainActivity.
                                row.setOnClickListener { (activity as? MainActivity)?.openWebPage("/employees/$empId/details", name) }
                                // تلوين الاسم باللون الأزرق
                                if (row is ViewGroup) {
                                    for (i in 0 until row.childCount) {
                                        val child = row.getChildAt(i)
                                        // displayName begins with name, so this prefix test picks
                                        // out the value TextView. The label TextView would also be
                                        // recoloured if its text happened to start with the same
                                        // name.
                                        if (child is TextView && child.text.toString().startsWith(name)) {
                                            child.setTextColor(Color.parseColor("#1D4ED8"))
                                            child.setTypeface(Typeface.DEFAULT_BOLD)
                                        }
                                    }
                                }
                            }
                            // The row is added whether or not it was made clickable.
                            addView(row)
                        }
                    }
                })

                // نوع الخدمة
                val services = (pr.serviceType ?: "").split(",")
                // serviceType is a comma-separated list matched by exact key. For example,
                // "transport,birth" ticks the transport and birth rows, while " birth" with a
                // leading space would match nothing. A null value becomes a single empty entry and
                // ticks no rows.
                container.addView(FormHelper.card(requireContext(), Tr.t("🔧 نوع الخدمة")) {
                    listOf("transport" to Tr.t("رسوم نقل"),"courses" to Tr.t("رسوم دورات"),"accident" to Tr.t("حادث سير"),"treatment" to Tr.t("علاج"),"birth" to Tr.t("رسوم ولادة"),"institution" to Tr.t("مؤسسة"))
                        .forEach{ (key, label) ->
                            addView(LinearLayout(requireContext()).apply{
                                // Each service renders as a tick or an empty box, followed by its
                                // label, in a horizontal row.
                                orientation=LinearLayout.HORIZONTAL; setPadding(0,4,0,4)
                                layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                addView(TextView(requireContext()).apply{text=if(services.contains(key))"✅" else "⬜";textSize=14f;setPadding(0,0,8,0)})
                                addView(TextView(requireContext()).apply{text=label;textSize=13f;setTextColor(Color.parseColor("#111827"))})
                            })
                        }
                })

                // المبلغ + المسار
                container.addView(FormHelper.card(requireContext(), Tr.t("💰 المبلغ والمسار")) {
                    // toInt truncates the amount rather than rounding it, so 150.75 is shown as
                    // 150.
                    addView(FormHelper.infoRow(requireContext(), Tr.t("المبلغ"), "${pr.amount.toInt()} ₪"))
                    pr.transportFrom?.takeIf{it.isNotEmpty()}?.let{ addView(FormHelper.infoRow(requireContext(), Tr.t("من"), it)) }
                    pr.transportTo?.takeIf{it.isNotEmpty()}?.let{ addView(FormHelper.infoRow(requireContext(), Tr.t("إلى"), it)) }
                })

                // بيانات المريض
                container.addView(FormHelper.card(requireContext(), Tr.t("👤 بيانات المريض")) {
                    // Each pair is shown only when its value is non-null and non-empty, so an
                    // entirely blank patient still produces an empty card with just its title.
                    listOf(Tr.t("الاسم") to pr.pName, Tr.t("رقم الهوية") to pr.pIdNumber,
                           Tr.t("الهاتف") to pr.pPhone, Tr.t("العنوان") to pr.pAddress,
                           Tr.t("رقم البيت") to pr.pHouseNumber, Tr.t("الحي") to pr.pNeighborhood)
                        .forEach{ (label,value) -> if(!value.isNullOrEmpty()) addView(FormHelper.infoRow(requireContext(), label, value)) }
                })

                // بيانات الكفيل
                container.addView(FormHelper.card(requireContext(), Tr.t("🤝 بيانات الكفيل")) {
                    // The guarantor card uses the same skip-empty rule as the patient card.
                    listOf(Tr.t("الاسم") to pr.gName, Tr.t("رقم الهوية") to pr.gIdNumber,
                           Tr.t("الهاتف") to pr.gPhone, Tr.t("العنوان") to pr.gAddress,
                           Tr.t("رقم البيت") to pr.gHouseNumber, Tr.t("الحي") to pr.gNeighborhood)
                        .forEach{ (label,value) -> if(!value.isNullOrEmpty()) addView(FormHelper.infoRow(requireContext(), label, value)) }
                })

                // نص التعهد
                container.addView(FormHelper.card(requireContext(), Tr.t("📜 نص التعهد")) {
                    addView(TextView(requireContext()).apply{
                        // The pledge text embeds the center name and the truncated amount, so an
                        // empty centerAr leaves gaps in the sentence.
                        text=Tr.t("أنا الموقع أدناه أتعهد بالتسديد لـ ${centerAr} مبلغ وقدره ${pr.amount.toInt()} ₪ مقابل الخدمة المقدمة وفق ما ذكر أعلاه. ويحق لـ ${centerAr} اتخاذ الإجراءات القانونية لتسديد الكمبيالة خلال ثلاثين يوماً من تاريخه.")
                        textSize=13f; setTextColor(Color.parseColor("#333333")); setLineSpacing(0f,1.7f)
                        layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
                    })
                    addView(TextView(requireContext()).apply{
                        text=Tr.t("⚠️ تستخدم هذه الوثيقة وصل فقط بعد ختم ${centerAr}. بعد التأكد من التسديد يرجى التوجه إلى صندوق المركز.")
                        textSize=12f; setTextColor(Color.parseColor("#DC2626"))
                        // Passing the current typeface keeps the font family and only adds bold.
                        setTypeface(typeface, Typeface.BOLD)
                        layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{topMargin=12}
                    })
                })

                // التواقيع
                container.addView(FormHelper.card(requireContext(), Tr.t("✍️ التواقيع")) {
                    // Three signature blocks each hold a label above a two-pixel black line that
                    // serves as the signing space.
                    listOf(Tr.t("التوقيع"), Tr.t("ختم البنك"), Tr.t("ختم الصندوق"))
                        .forEach{ label ->
                            addView(LinearLayout(requireContext()).apply{
                                orientation=LinearLayout.VERTICAL; gravity=Gravity.CENTER
                                // Zero width with weight 1 makes the three blocks share width
                                // equally when they sit in a horizontal LinearLayout.
                                layoutParams=LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f)
                                setPadding(8,0,8,0)
                                addView(TextView(requireContext()).apply{text=label;textSize=12f;gravity=Gravity.CENTER;setTextColor(Color.parseColor("#111827"))})
                                addView(View(requireContext()).apply{
                                    setBackgroundColor(Color.BLACK)
                                    layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2).apply{topMargin=32}
                                })
                            })
                        }
                })

                // الكوبون مع معلومات البنك
                if (!settings?.bankInfo.isNullOrEmpty()) {
                    // The card is added only when bankInfo is non-empty, so the inner takeIf
                    // always passes here.
                    container.addView(FormHelper.card(requireContext(), Tr.t("✂️ الكوبون")) {
                        settings?.bankInfo?.takeIf{it.isNotEmpty()}?.let{ info ->
                            addView(TextView(requireContext()).apply{text=Tr.t(info);textSize=11f;setTextColor(Color.parseColor("#333333"));gravity=Gravity.CENTER;layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{bottomMargin=8}})
                        }
                        // serviceDate has no fallback here, so a null date drops its row, unlike
                        // the information card above.
                        listOf(Tr.t("الاسم") to pr.pName, Tr.t("رقم الهوية") to pr.pIdNumber,
                               Tr.t("التاريخ") to pr.serviceDate, Tr.t("المبلغ") to "${pr.amount.toInt()} ₪")
                            .forEach{ (label,value) -> if(!value.isNullOrEmpty()) addView(FormHelper.infoRow(requireContext(), label, value)) }
                    })
                }

                // زر التسديد
                if (pr.status == "pending") {
                    // Shown only for "pending"; paid notes, or notes with any other status, get no
                    // payment action.
                    container.addView(MaterialButton(requireContext()).apply{
                        text=Tr.t("✅ تسجيل التسديد"); textSize=14f; setTextColor(Color.WHITE)
                        setBackgroundColor(Color.parseColor("#15803D")); cornerRadius=28
                        layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,130).apply{setMargins(0,8,0,8)}
                        // Only the id is passed; the dialog sends its own request and does not
                        // update the cards already shown.
                        setOnClickListener{ showPayDialog(pr.id) }
                    })
                }

                // زر الطباعة
                container.addView(MaterialButton(requireContext()).apply{
                    text=Tr.t("🖨️ طباعة الكمبيالة"); textSize=14f; setTextColor(Color.WHITE)
                    setBackgroundColor(Color.parseColor("#1D4ED8")); cornerRadius=28
                    layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,130).apply{setMargins(0,0,0,8)}
                    // Settings are loaded again at click time, with the same offline and cache
                    // fallback as the initial load, so the print uses the latest available
                    // settings rather than those captured when the screen was built.
                    setOnClickListener{ viewLifecycleOwner.lifecycleScope.launch{
                        val freshSettings = if(!(NetworkMonitor.isOnline.value)) session.getSavedSettings()
                                           else try{ ApiClient.get().getSettings().body()?.also{session.saveSettings(it)} }
                                                catch(e:Exception){ session.getSavedSettings() }
                        // Printing is abandoned with a toast when neither the network nor the
                        // cache yields settings.
                        if(freshSettings==null){ Toast.makeText(requireContext(), Tr.t("📴 لا تتوفر إعدادات للطباعة"),Toast.LENGTH_SHORT).show(); return@launch }
                        try{
                            // Exceptions from PrintHelper are turned into a toast instead of
                            // propagating out of the coroutine.
                            PrintHelper.printPromissory(requireContext(), pr, freshSettings, session.baseUrl)
                        } catch(e:Exception){ Toast.makeText(requireContext(),Tr.t("خطأ: ")+e.message,Toast.LENGTH_SHORT).show() }
                    }}
                })

            } catch(e:Exception){ if (!isAdded) return@launch; progress.visibility=View.GONE; container.addView(FormHelper.section(requireContext(),Tr.t("خطأ: "+e.message))) }
        }
    }

    /**
     * Builds a small two-field dialog in code; nothing happens until the positive button is
     * pressed.
     */
    private fun showPayDialog(prId: Int) {
        val layout = LinearLayout(requireContext()).apply{ orientation=LinearLayout.VERTICAL; setPadding(48,24,48,0) }
        val etReceipt = EditText(requireContext()).apply{ hint=Tr.t("رقم الوصل") }
        // The date field is pre-filled with today's date in yyyy-MM-dd format, and the user can
        // edit it before saving.
        val etDate = EditText(requireContext()).apply{ hint=Tr.t("تاريخ التسديد"); setText(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) }
        layout.addView(etReceipt); layout.addView(etDate)
        AlertDialog.Builder(requireContext()).setTitle(Tr.t("تسجيل التسديد")).setView(layout)
            .setPositiveButton(Tr.t("حفظ")) { _,_ ->
                viewLifecycleOwner.lifecycleScope.launch{
                    try {
                        // Both fields are sent exactly as typed, together with the fixed status
                        // "paid".
                        val res = ApiClient.get().updatePromissoryStatus(prId, ApiClient.json("status" to "paid", "receipt_number" to etReceipt.text.toString(), "paid_date" to etDate.text.toString()))
                        // On success the fragment pops itself, so the caller's screen is shown
                        // again instead of this view being refreshed.
                        if(res.isSuccessful){ Toast.makeText(requireContext(),Tr.t("✅ تم تسجيل التسديد"),Toast.LENGTH_SHORT).show(); parentFragmentManager.popBackStack() }
                        else Toast.makeText(requireContext(),Tr.t(if(res.code()==403)"لا تملك صلاحية تسجيل التسديد" else "تعذّر الحفظ ("+res.code()+")"),Toast.LENGTH_LONG).show()
                    } catch(e:Exception){ Toast.makeText(requireContext(),Tr.t("خطأ: ${e.message}"),Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton(Tr.t("إلغاء"),null).show()
    }

    companion object {
        /**
         * Preferred way to create the fragment, because onCreate reads the id from the "id"
         * argument this factory stores.
         */
        fun newInstance(prId: Int) = PromissoryDetailFragment().apply {
            arguments = Bundle().apply { putInt("id", prId) }
        }
    }
}
