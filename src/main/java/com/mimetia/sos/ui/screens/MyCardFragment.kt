/*
 * Shows the signed-in user's ID card as a PNG rendered by the server, and lets them share it or
 * replace their photo. When the device is online, onViewCreated fetches the center settings and
 * the matching employee record and saves both in SessionManager. When offline, or when those calls
 * fail, it uses the saved copies instead. It then builds the buttons and an ImageView, and
 * loadCardImage fills that view through Glide, sending the session token as a header. The bitmap
 * that loads is kept for printCard, and uploadAndRefresh posts a new photo and then reloads the
 * card without using the cache.
 */
package com.mimetia.sos.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.CenterSettings
import com.mimetia.sos.data.models.Employee
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.NetworkMonitor
import com.mimetia.sos.utils.PhotoUtil
import com.mimetia.sos.utils.SessionManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MyCardFragment : Fragment() {

    /**
     * Assigned in onViewCreated, and loadCardImage and uploadAndRefresh read baseUrl and token
     * from it, so none of them may run before the view is created.
     */
    private lateinit var session: SessionManager
    private var currentSettings: CenterSettings? = null
    private var currentEmp: Employee? = null
    /**
     * Set only once an employee record is found; it stays 0 otherwise.
     */
    private var empId = 0

    /**
     * Both are null-checked with safe calls in loadQr and loadLogo, so while null those calls
     * change no view.
     */
    private var frontCardView: IdCardView? = null
    private var backCardView:  IdCardView? = null
    private var cardImageView: ImageView?  = null
    /**
     * Filled by loadCardImage once Glide delivers; printCard refuses to share while this is still
     * null.
     */
    private var cardBitmap:    Bitmap?     = null

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment is created. A cancelled pick, or a result without a data Uri, starts no upload.
     */
    private val pickPhoto = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res -> if (res.resultCode == Activity.RESULT_OK) res.data?.data?.let { uploadAndRefresh(it) } }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View =
        i.inflate(R.layout.fragment_form, c, false)

    override fun onViewCreated(v: View, s: Bundle?) {
        session = SessionManager(requireContext())
        v.findViewById<TextView>(R.id.tvFormTitle).text = "🪪 بطاقتي"
        v.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        // Save is hidden because the only actions on this screen are the buttons added below.
        v.findViewById<MaterialButton>(R.id.btnSave).visibility = View.GONE

        val ctn = v.findViewById<LinearLayout>(R.id.formContainer)
        val pb  = v.findViewById<ProgressBar>(R.id.progressForm)
        pb.visibility = View.VISIBLE

        // Runs in the view lifecycle scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // حاول جلب من API، وإلا استخدم الكاش
            val online = NetworkMonitor.isOnline.value
            var settings: CenterSettings? = null
            var emp: Employee? = null

            if (online) {
                try {
                    // body() is null for a non-success response, which leaves settings null so the
                    // cached copy is used below.
                    settings = ApiClient.get().getSettings().body()
                    emp = ApiClient.get().getEmployees().body()
                        .orEmpty().firstOrNull { it.userId == session.user?.id }
                    // احفظ في الكاش للأوفلاين
                    settings?.let { session.saveCardSettings(it) }
                    emp?.let { session.saveMyEmployee(it) }
                } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) {}
            }

            // fallback للكاش
            if (settings == null) settings = session.getSavedCardSettings() ?: CenterSettings()
            if (emp == null)      emp = session.getSavedMyEmployee()

            currentSettings = settings
            currentEmp = emp
            pb.visibility = View.GONE

            // With no employee, only a warning card is shown and the return skips the buttons and
            // the image. Online it means the account is not linked to an employee; offline it
            // means nothing has been saved yet.
            if (emp == null) {
                ctn.addView(FormHelper.card(requireContext(), "⚠️ لا توجد بطاقة") {
                    addView(FormHelper.section(requireContext(),
                        if (online) "حسابك غير مرتبط بموظف — تواصل مع المدير"
                        else "📤 لا يوجد اتصال ولا بيانات محفوظة — اتصل بالإنترنت مرة واحدة أولاً"
                    ))
                })
                return@launch
            }

            empId = emp.id
            // settings is non-null here because of the fallback above; a cardColor that
            // Color.parseColor rejects goes to the catch branch.
            val accentColor = try { Color.parseColor(settings!!.cardColor) }
                              catch (_: Exception) { Color.parseColor("") }

            // شريط "عرض محفوظ" عند الأوفلاين
            if (!online) {
                // Shown only offline, to mark the card as the last saved data.
                val banner = android.widget.TextView(requireContext()).apply {
                    text = "📤 عرض محفوظ — آخر بيانات محفوظة"
                    textSize = 11f
                    setTextColor(Color.parseColor(""))
                    setPadding(0,0,0,8)
                    layoutParams = LinearLayout.LayoutParams(-1,-2)
                }
                ctn.addView(banner)
            }

            // أزرار عمليات
            val btnRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1,-2).also { it.setMargins(0,0,0,16) }
                gravity = android.view.Gravity.CENTER
            }
            // Changing the photo needs an upload, so that button is added only when online;
            // sharing works from the cached bitmap either way.
            if (online) {
                btnRow.addView(makeBtn("📷 تغيير الصورة", accentColor) {
                    pickPhoto.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                })
            }
            btnRow.addView(makeBtn("🖨️ طباعة الوجهين", accentColor) { printCard() })
            ctn.addView(btnRow)

            ctn.addView(makeLabel("الوجهان — نفس بطاقة الويب"))
            // adjustViewBounds makes the view's height follow the bitmap's aspect ratio. The view
            // is stored in cardImageView before loadCardImage, which returns early without it.
            val iv = ImageView(requireContext()).apply {
                adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = LinearLayout.LayoutParams(-1,-2).also { it.setMargins(0,8,0,24) }
            }
            ctn.addView(iv)
            cardImageView = iv
            loadCardImage()
        }
    }

    // ── تحميل صورة البطاقة بالـ Token ──────────────────────────────────────
    private fun loadCardImage(forceRefresh: Boolean = false) {
        val imgView = cardImageView ?: return
        // The card URL is the same on every call, so without the forced-refresh branch below
        // Glide's caches would keep returning the old image.
        val url = "${session.baseUrl.trimEnd(*charArrayOf())}/api/mobile/my-card.png"
        val glideUrl = GlideUrl(url, LazyHeaders.Builder()
            .addHeader("X-Auth-Token", session.token)
            .build())

        val builder = Glide.with(this)
            .asBitmap()
            .load(glideUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        // عند التحديث القسري: نتجاوز كاش الذاكرة والقرص
        val finalBuilder = if (forceRefresh)
            // The current time in millis becomes a new cache key, so earlier disk entries cannot
            // match. skipMemoryCache also bypasses the in-memory copy.
            builder.signature(ObjectKey(System.currentTimeMillis().toString()))
                   .skipMemoryCache(true)
        else builder

        // A CustomTarget is used instead of into(imageView) so the bitmap can also be kept in
        // cardBitmap for sharing. The empty onLoadCleared leaves the last bitmap on screen.
        finalBuilder.into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(r: Bitmap, t: Transition<in Bitmap>?) {
                    cardBitmap = r; imgView.setImageBitmap(r)
                }
                override fun onLoadCleared(d: Drawable?) {}
            })
    }

    // ── واسمة ──
    private fun makeLabel(text: String) = TextView(requireContext()).apply {
        this.text = text; textSize = 10f; setTextColor(Color.parseColor(""))
        letterSpacing = 0.15f; setPadding(0,24,0,8)
        layoutParams = LinearLayout.LayoutParams(-1,-2)
    }

    // ── زر ──
    private fun makeBtn(label: String, bg: Int, onClick: () -> Unit) =
        MaterialButton(requireContext()).apply {
            text = label; textSize = 13f; setTextColor(Color.WHITE)
            setBackgroundColor(bg); cornerRadius = 24
            layoutParams = LinearLayout.LayoutParams(-2,-2).also { it.setMargins(0,0,8,0) }
            setOnClickListener { onClick() }
        }

    private fun loadQr(url: String) {
        // Sets the QR on the front view if there is one, then tries to write the bitmap as a PNG
        // to the cache directory; a failed write is ignored.
        Glide.with(this).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(r: Bitmap, t: Transition<in Bitmap>?) {
                frontCardView?.setQr(r)
                try { java.io.FileOutputStream(java.io.File(requireContext().cacheDir, "")).use { r.compress(Bitmap.CompressFormat.PNG, 100, it) } } catch (_: Exception) {}
            }
            override fun onLoadCleared(d: Drawable?) {}
        })
    }

    private fun loadEmpPhoto(url: String, card: IdCardView) {
        // RoundedCorners(16) is applied before delivery, so both the view and the saved file get
        // the rounded image.
        Glide.with(this).asBitmap().load(url).transform(RoundedCorners(16))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(r: Bitmap, t: Transition<in Bitmap>?) {
                    card.setEmpPhoto(r)
                    try { val emp_file = java.io.File(requireContext().cacheDir, "emp_photo.jpg")
                        java.io.FileOutputStream(emp_file).use { r.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                        // The path is saved only after the JPEG (quality 85) is written, because
                        // both steps share one try block.
                        session.savePhotoPath(emp_file.absolutePath) } catch (_: Exception) {}
                }
                override fun onLoadCleared(d: Drawable?) {}
            })
    }

    private fun loadLogo(url: String) {
        Glide.with(this).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(r: Bitmap, t: Transition<in Bitmap>?) {
                // The same logo goes to both faces, then is cached as a JPEG at quality 90 with
                // its path saved in the session.
                frontCardView?.setLogo(r)
                backCardView?.setLogo(r)
                try { val logo_file = java.io.File(requireContext().cacheDir, "center_logo.jpg")
                    java.io.FileOutputStream(logo_file).use { r.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    session.saveLogoPath(logo_file.absolutePath) } catch (_: Exception) {}
            }
            override fun onLoadCleared(d: Drawable?) {}
        })
    }

    internal fun printCard() {
        val bmp = cardBitmap
        // A null bitmap means the card has not loaded yet, so the user is told it is still
        // loading.
        if (bmp == null) {
            Toast.makeText(requireContext(), "جارٍ تحميل البطاقة…", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Rewritten on each call, so only the latest card is kept.
            val file = java.io.File(requireContext().cacheDir, "card_print.png")
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // getUriForFile throws if no FileProvider with this authority is declared; the catch
            // below turns that into a toast.
            val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.provider", file)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app the user picks read the content Uri without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(share, "طباعة / مشاركة البطاقة"))
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun uploadAndRefresh(uri: Uri) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()
                // Compression runs on the IO dispatcher; an empty result aborts silently, with no
                // request sent.
                val b = withContext(Dispatchers.IO) { PhotoUtil.compress(ctx, uri) }
                if (b.isEmpty()) return@launch
                // A new client is built for each upload, with 30-second connect and read timeouts.
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("photo", "photo.jpg",
                        b.toRequestBody("image/jpeg".toMediaType())).build()
                val req = Request.Builder()
                    .url("${session.baseUrl.trimEnd(*charArrayOf())}/api/mobile/upload-photo")
                    .header("X-Auth-Token", session.token)
                    .post(body).build()
                Toast.makeText(ctx, "⏳ جارٍ رفع الصورة وحفظها…", Toast.LENGTH_SHORT).show()
                // OkHttp يتنفذ off الـ main thread
                val resp = withContext(Dispatchers.IO) {
                    // execute() blocks, so it stays inside the IO context, and use closes the
                    // response. A null body becomes an empty JSON object, which ends in the
                    // failure branch; a non-JSON body throws and is caught below.
                    client.newCall(req).execute().use { r ->
                        org.json.JSONObject(r.body?.string() ?: "{}")
                    }
                }
                // Success needs the flag to be true and a non-null photo field; the card is then
                // reloaded with forceRefresh.
                if (resp.optBoolean("") && !resp.isNull("photo")) {
                    // تحديث الصورة مباشرة
                    loadCardImage(forceRefresh = true)
                    Toast.makeText(ctx, "✅ تم حفظ الصورة تلقائياً", Toast.LENGTH_SHORT).show()
                } else {
                    // The server's msg is shown if present; otherwise a default text.
                    Toast.makeText(ctx, resp.optString("msg", "تعذّر رفع الصورة"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a destroyed view ends the coroutine instead of
                // showing an error toast.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Toast.makeText(requireContext(), e.message ?: "تعذّر رفع الصورة", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
