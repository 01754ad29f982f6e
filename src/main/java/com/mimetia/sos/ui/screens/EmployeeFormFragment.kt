/*
 * Shows a form for creating or editing one employee card and sends it to the server. When the view
 * is created it loads the linkable users and, when editing, the employee's current JSON, and only
 * then builds the cards: photo, card fields, user link (admins only) and active status. Save posts
 * the collected JSON to the update or create endpoint, then uploads any photo that was held back.
 * A photo picked for an existing card is uploaded at once instead. `empId`, `users`, the spinner
 * and the `saving` flag are shared between form building, the save handler and the photo picker.
 */
package com.mimetia.sos.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.UserLinkItem
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.PhotoUtil
import com.mimetia.sos.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import kotlin.io.use

class EmployeeFormFragment : Fragment() {

    /**
     * Zero means a new card. Any positive value means the form edits that employee and loads its
     * data first.
     */
    private var empId = 0
    private lateinit var ivPhoto: ImageView
    /**
     * Stays null for non-admins because the link card is never built, so saving then sends no
     * user_id.
     */
    private var spUser: Spinner? = null
    private lateinit var cbActive: CheckBox
    private var users: List<UserLinkItem> = emptyList()
    /**
     * Holds a photo picked before the card has an id. It is uploaded only after create returns the
     * new id.
     */
    private var selectedPhotoUri: Uri? = null
    /**
     * Blocks repeat taps on Save while a request is in flight. The `finally` block resets it.
     */
    private var saving = false

    companion object {
        private const val ARG_ID = ""
        fun newInstance(employeeId: Int = 0) = EmployeeFormFragment().apply {
            arguments = Bundle().apply { putInt(ARG_ID, employeeId) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle falls back to 0, which opens the form in create mode.
        empId = arguments?.getInt(ARG_ID) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        val session = SessionManager(ctx)
        val isAdmin = session.user?.isAdmin == true

        view.findViewById<TextView>(R.id.tvFormTitle).text =
            if (empId > 0) "✏️ تعديل بطاقة موظف" else "➕ بطاقة موظف جديدة"
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        val containerView = view.findViewById<LinearLayout>(R.id.formContainer)
        val progress = view.findViewById<ProgressBar>(R.id.progressForm)
        progress.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A failure to load linkable users is swallowed so the form still opens, only with
                // an empty link list.
                users = try { ApiClient.get().getUsersForLinkingFor(empId).body() ?: emptyList() } catch (_: Exception) { emptyList() }
                var emp: JsonObject? = null
                // The employee is found by scanning the full employee list for a matching id. If
                // there is no match, `emp` stays null and the form opens empty.
                if (empId > 0) emp = ApiClient.get().getEmployeesRaw().body()
                    ?.map { it.asJsonObject }?.firstOrNull { it[""].asInt == empId }
                progress.visibility = View.GONE
                // The fragment may have been detached while the requests ran. `buildForm` calls
                // `requireContext`, so it runs only while still added.
                if (isAdded) buildForm(view, containerView, emp, isAdmin, session)
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine instead
                // of showing an error section.
                if (e is kotlinx.coroutines.CancellationException) throw e
                progress.visibility = View.GONE
                containerView.addView(FormHelper.section(requireContext(), "${e.message}"))
            }
        }
    }

    private fun buildForm(view: View, container: LinearLayout, emp: JsonObject?, isAdmin: Boolean, session: SessionManager) {
        val ctx = requireContext()
        val ui = FleetUi(ctx)
        // A missing, JSON-null or non-numeric user_id all become 0, meaning the card has no linked
        // user.
        val linkedUid = try { emp?.get("user_id")?.let { if (it.isJsonNull) 0 else it.asInt } ?: 0 } catch (_: Exception) { 0 }
        val missing = try { emp?.getAsJsonArray("missing")?.map { it.asString } ?: emptyList() } catch (_: Exception) { emptyList() }

        container.addView(FormHelper.card(ctx, "📷 الصورة الشخصية") {
            ivPhoto = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            if (EmpCardFields.s(emp, "photo").isNotEmpty())
                Glide.with(this@EmployeeFormFragment).load(session.baseUrl.trimEnd(*charArrayOf()) + EmpCardFields.s(emp, "photo")).circleCrop().into(ivPhoto)
            else ivPhoto.setImageResource(R.drawable.ic_logo)
            val box = FrameLayout(ctx).apply { addView(ivPhoto, FrameLayout.LayoutParams(ui.dp(90), ui.dp(90), Gravity.CENTER)) }
            addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(MaterialButton(ctx).apply {
                text = "📤 اختيار صورة"; textSize = 13f
                setOnClickListener { pickPhoto.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        })

        // The photo has its own card above, so the entry matching that card's title is left out of
        // the missing list given to the fields.
        val fields = EmpCardFields(ctx, ui, emp, missing = missing.filter { it != "الصورة الشخصية" })
        container.addView(FormHelper.card(ctx, "🪪 بيانات البطاقة") {
            // The lock warning appears only for a linked card that still has missing items.
            if (linkedUid > 0 && missing.isNotEmpty()) {
                addView(ui.tv("🔒 حساب هذا الموظف موقوف حتى تكتمل البطاقة — ناقص: ${missing.joinToString("")}", 12.5f, ui.bad, bold = true))
            }
            addView(fields.view)
        })

        if (isAdmin) container.addView(FormHelper.card(ctx, "🔗 الربط بمستخدم النظام") {
            val none = if (linkedUid > 0) emptyList() else listOf("— بطاقة بدون مستخدم —")
            val options = none + users.map { "${it.fullName ?: it.username} (@${it.username})" }
            // Without a linked user the list starts with the "no user" entry, so positions shift by one
            val idx = users.indexOfFirst { it.id == linkedUid }.let { if (it < 0) 0 else it + (if (linkedUid > 0) 0 else 1) }
            // The clamp keeps `setSelection` in range even when the options list is short.
            addView(FormHelper.spinner(ctx, options).also { it.setSelection(idx.coerceIn(0, (options.size - 1).coerceAtLeast(0))); spUser = it })
            addView(FormHelper.section(ctx,
                if (linkedUid > 0) "البطاقة مرتبطة بمستخدم ولا يمكن فكّها — كل مستخدم يجب أن تكون له بطاقة"
                else "يمكن إنشاء بطاقة لموظف بدون حساب. القائمة تعرض المستخدمين الذين ليس لهم بطاقة فقط"))
        })

        container.addView(FormHelper.card(ctx, "⚙️ الحالة") {
            addView(CheckBox(ctx).apply {
                text = "موظف نشط"
                cbActive = this
                // A missing or unreadable is_active defaults to checked, so new cards start
                // active.
                isChecked = try { emp?.get("is_active")?.asBoolean ?: true } catch (_: Exception) { true }
            })
        })

        view.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener {
            if (saving) return@setOnClickListener
            // This reverses the offset used when building the spinner. Position 0 in the "no user"
            // list means no link. Other positions map to `users[position - 1]`.
            val selUid = spUser?.let {
                if (linkedUid > 0) users.getOrNull(it.selectedItemPosition)?.id
                else if (it.selectedItemPosition <= 0) null else users.getOrNull(it.selectedItemPosition - 1)?.id
            }
            // Required fields are checked only when a user is or will be linked. An unlinked card
            // may be saved incomplete.
            if (selUid != null || linkedUid > 0) fields.validate()?.let { toast(it); return@setOnClickListener }
            val body = fields.collect().apply {
                addProperty("is_active", cbActive.isChecked)
                // user_id is sent only when a user was chosen. Choosing "no user" omits the key
                // instead of sending null.
                selUid?.let { addProperty("user_id", it) }
            }
            saving = true
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val resp = if (empId > 0) ApiClient.get().updateEmployeeRaw(empId, body)
                        else ApiClient.get().createEmployeeRaw(body)
                    if (resp.isSuccessful) {
                        // On create, the new id is read from the response body. If it is missing,
                        // the id is 0 and the held photo is not uploaded.
                        val newId = if (empId > 0) empId else resp.body()?.get("")?.asInt ?: 0
                        selectedPhotoUri?.let { if (newId > 0) uploadPhoto(newId, it) }
                        toast("✅ تم حفظ البطاقة"); parentFragmentManager.popBackStack()
                    } else toast(ApiClient.errorMessage(resp))
                } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { toast("تعذّر الاتصال بالسيرفر") }
                finally { saving = false }
            }
        }
    }

    /**
     * This is registered as a property initializer, so registration happens when the fragment is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val uri = it.data?.data
            uri?.let { u -> Glide.with(this).load(u).circleCrop().into(ivPhoto) }
            // An existing card uploads the picked photo at once. A new card keeps the uri until
            // Save has created the record.
            if (uri != null && empId > 0) {
                toast("⏳ جارٍ رفع الصورة وحفظها…")
                viewLifecycleOwner.lifecycleScope.launch {
                    val ok = uploadPhoto(empId, uri)
                    toast(if (ok) "✅ تم حفظ الصورة تلقائيًا" else "❌ تعذّر رفع الصورة")
                }
            } else selectedPhotoUri = uri
        }
    }

    /**
     * Runs on the IO dispatcher because `execute` blocks. Any exception, including
     * `requireContext` failing after detach, yields false.
     */
    private suspend fun uploadPhoto(eid: Int, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            val ctx = requireContext()
            val bytes = PhotoUtil.compress(ctx, uri)
            // If compression yields no bytes, the request is not sent.
            if (bytes.isEmpty()) return@withContext false
            val session = SessionManager(ctx)
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("photo", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val req = Request.Builder()
                .url(session.baseUrl.trimEnd(*charArrayOf()) + "/api/mobile/employees/$eid/photo")
                .header("X-Auth-Token", session.token)
                .post(body).build()
            // `use` closes the response after its status is read. The result is just whether the
            // server replied with a success code.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }

    private fun toast(t: String) {
        // Toasts from coroutines that finish after the fragment detaches are dropped, because
        // `requireContext` would throw at that point.
        if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_LONG).show()
    }
}
