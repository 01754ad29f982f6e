package com.mimetia.sos.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ملفي الشخصي: بطاقة الموظف (إلزامية حتى تكتمل)، الصورة الشخصية، وتغيير كلمة المرور.
 * إن كان الحساب مقفلًا لنقص البطاقة فإكمالها يفك القفل عبر MainActivity.onProfileCompleted.
 */
class MyProfileFragment : Fragment() {

    lateinit var session: SessionManager
    private lateinit var ui: FleetUi
    private lateinit var col: LinearLayout
    /** طلب حفظ قيد التنفيذ — يمنع الضغط المكرر. */
    var busy = false
    /** البطاقة ناقصة عند آخر تحميل (أي أن الحساب مقفل عليها). */
    private var locked = false

    private val pickPhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) res.data?.data?.let { upload(it) }
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext()
        session = SessionManager(ctx); ui = FleetUi(ctx)
        col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = Tr.dir
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(40))
        }
        return NestedScrollView(ctx).apply { setBackgroundColor(ui.bg); addView(col) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { load() }

    fun toast(t: String) { if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_LONG).show() }

    /** عناصر مصفوفة نصية من الرد (مثل missing)، وقائمة فارغة عند غيابها. */
    fun list(o: JsonObject, k: String): List<String> = try {
        o.getAsJsonArray(k)?.map { it.asString } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    fun load() {
        col.removeAllViews()
        col.addView(ProgressBar(requireContext()), ui.lp(-1, ui.dp(60)))
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().getProfileCard()
                if (!isAdded) return@launch
                val j = r.body()
                if (r.isSuccessful && j != null) {
                    val wasLocked = locked
                    locked = j.get("complete")?.takeIf { !it.isJsonNull }?.asBoolean == false
                    // صورة مرفوعة أكملت البطاقة → فك القفل
                    if (wasLocked && !locked) { (activity as? MainActivity)?.onProfileCompleted(); return@launch }
                    render(j)
                } else failed(Tr.t("تعذّر التحميل (${r.code()})"))
            } catch (_: Exception) { if (isAdded) failed(Tr.t("تعذّر الاتصال بالسيرفر")) }
        }
    }

    private fun failed(t: String) {
        col.removeAllViews()
        col.addView(ui.tv(t, 14f, ui.t2).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(30), 0, ui.dp(12)) })
        col.addView(ui.chip(Tr.t("🔄 إعادة المحاولة"), "#1D4ED8", "#E8EEFC", LoadRetry(this)).apply {
            layoutParams = ui.lp(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL }
        })
    }

    fun render(j: JsonObject) {
        val ctx = requireContext()
        col.removeAllViews()
        val missing = list(j, "missing")
        val user = session.user

        // ── الرأس: الصورة + الاسم + الدور
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = ui.rounded(ui.side, 16); setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14))
            val iv = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = ui.rounded(Color.WHITE, 36)
                setOnClickListener { pickPhoto.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) }
            }
            val photo = EmpCardFields.s(j, "photo")
            if (photo.isNotEmpty()) Glide.with(this@MyProfileFragment).load(session.baseUrl.trimEnd('/') + photo).circleCrop().into(iv)
            else iv.setImageResource(android.R.drawable.ic_menu_camera)
            addView(iv, ui.lp(ui.dp(72), ui.dp(72)).apply { marginEnd = ui.dp(12) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.tv(EmpCardFields.s(j, "name_ar").ifEmpty { user?.displayName ?: "" }, 17f, Color.WHITE, true))
                addView(ui.tv("@${user?.username ?: ""}  •  " + Tr.t(if (user?.isAdmin == true) "👑 مدير النظام" else "👤 موظف"), 12f, ui.soft))
                addView(ui.tv(Tr.t("📷 اضغط الصورة لتغييرها"), 11.5f, ui.soft))
            }, ui.lp(0, -2, 1f))
        })

        // ── تنبيه النقص
        if (missing.isNotEmpty()) col.addView(ui.tv(
            Tr.t("🔒 أكمل بطاقة الموظف ليُفعَّل حسابك — ناقص: ") + missing.joinToString("، ") { Tr.t(it) },
            13f, ui.bad, true).apply {
            background = ui.rounded(Color.parseColor("#FEF2F2"), 12, Color.parseColor("#FECACA"))
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        })

        // ── بطاقة الموظف
        val fields = EmpCardFields(ctx, ui, j, missing = missing)
        col.addView(FormHelper.card(ctx, Tr.t("🪪 بطاقة الموظف")) {
            addView(fields.view)
            addView(ui.tv(Tr.t("💾 حفظ البطاقة"), 15f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = ui.rounded(ui.pri, 12)
                layoutParams = ui.lp(-1, ui.dp(48)).apply { topMargin = ui.dp(14) }
                setOnClickListener {
                    if (busy) return@setOnClickListener
                    val err = fields.validate()
                    if (err != null) { toast("⚠️ $err"); return@setOnClickListener }
                    busy = true
                    viewLifecycleOwner.lifecycleScope.launch { saveProfile(fields.collect(), this@MyProfileFragment, locked) }
                }
            })
        }.apply { (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(10) })

        // ── تغيير كلمة المرور
        val passwordInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val etOld = FormHelper.field(ctx, Tr.t("كلمة المرور الحالية"), "", passwordInputType)
        val etNew = FormHelper.field(ctx, Tr.t("كلمة المرور الجديدة"), "", passwordInputType)
        val etConfirm = FormHelper.field(ctx, Tr.t("تأكيد كلمة المرور الجديدة"), "", passwordInputType)
        col.addView(FormHelper.card(ctx, Tr.t("🔑 تغيير كلمة المرور")) {
            addView(etOld); addView(etNew); addView(etConfirm)
            addView(ui.tv(Tr.t("تغيير كلمة المرور"), 14.5f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = ui.rounded(ui.side, 12)
                layoutParams = ui.lp(-1, ui.dp(46))
                setOnClickListener { PasswordChangeAction(etNew, etOld, this@MyProfileFragment, etConfirm).invoke() }
            })
        })
    }

    private fun upload(uri: Uri) {
        val ctx = requireContext().applicationContext
        toast(Tr.t("⏳ جارٍ رفع الصورة…"))
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { uploadPhoto(ctx, uri, this@MyProfileFragment) }
                if (resp.optBoolean("ok")) { toast(Tr.t("✅ تم حفظ الصورة")); load() }
                else toast(resp.optString("msg", Tr.t("تعذّر رفع الصورة")))
            } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { toast(e.message ?: Tr.t("تعذّر رفع الصورة")) }
        }
    }
}
