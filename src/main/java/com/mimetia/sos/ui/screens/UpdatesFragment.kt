/*
 * Checks a server for a newer build of the app, then lets the user download and install it,
 * alongside a server changelog and a fixed release history. checkNow fetches version.json and
 * changelog.json off the main thread and compares integer build numbers. It hands the result to
 * buildUI, which rebuilds the form container from scratch. The download button calls
 * startDownload, which enqueues a DownloadManager job and registers a receiver; on completion that
 * receiver turns the same button into an install button for installApk, which first requires
 * hasSameSigner to pass. onDestroyView unregisters any receiver still waiting.
 */
package com.mimetia.sos.ui.screens

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.utils.FormHelper
import com.mimetia.sos.utils.SessionManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class UpdatesFragment : Fragment() {

    private lateinit var session: SessionManager
    /**
     * Label of the running build, shown in the installed card; it is also the fallback when
     * version.json lacks a "version" key.
     */
    private val APP_VERSION = "9.2"
    /**
     * Compared numerically with the server's build; it is also the fallback for a missing "build"
     * key, which makes both sides equal, so no update is offered.
     */
    private val APP_BUILD   = "99"
    /**
     * Id of the last enqueued download, or -1 before any; the receiver reacts only to a completion
     * broadcast carrying this id.
     */
    private var downloadId  = -1L
    /**
     * Replaced on every check; it becomes an empty array when the changelog fetch or parse fails,
     * so that section then renders no cards.
     */
    private var changelog   = JSONArray()

    /**
     * Reuses the generic form layout; the code below relies on its title, back and save buttons,
     * formContainer and progressForm.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, b: Bundle?): View =
        i.inflate(R.layout.fragment_form, c, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        session = SessionManager(requireContext())
        v.findViewById<TextView>(R.id.tvFormTitle).text = "📱 التحديثات"
        v.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        // The save button is hidden because this screen has nothing to submit.
        v.findViewById<MaterialButton>(R.id.btnSave).visibility = View.GONE
        checkNow()
    }

    private fun checkNow() {
        // Called both on view creation and from the retry button; it does nothing if the view is
        // already gone.
        val v = view ?: return
        val container = v.findViewById<LinearLayout>(R.id.formContainer)
        val progress  = v.findViewById<ProgressBar>(R.id.progressForm)
        // Clearing first keeps repeated retries from stacking duplicate cards.
        container.removeAllViews()
        progress.visibility = View.VISIBLE

        // Scoped to the view lifecycle, so destroying the view cancels the requests before buildUI
        // can touch a detached container.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    val client = okhttp3.OkHttpClient.Builder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10,    java.util.concurrent.TimeUnit.SECONDS).build()
                    val r = client.newCall(
                        okhttp3.Request.Builder()
                            .url("${session.baseUrl.trimEnd('/')}/static/app/version.json").build()
                    ).execute()
                    // The status code is not checked here; a missing body becomes "{}", so every
                    // optString below falls back to its default and hasUpdate ends up false.
                    r.body?.string() ?: "{}"
                }
                // جلب changelog
                val changelogResp = try {
                    // Kept in its own try so a failed changelog request does not turn the whole
                    // screen offline; cancellation is rethrown so the coroutine still stops with
                    // the view.
                    withContext(Dispatchers.IO) {
                        val client = okhttp3.OkHttpClient.Builder()
                            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                            .readTimeout(10,    java.util.concurrent.TimeUnit.SECONDS).build()
                        client.newCall(
                            okhttp3.Request.Builder()
                                .url("${session.baseUrl.trimEnd('/')}/static/app/changelog.json").build()
                        ).execute().use { r ->
                            if (r.isSuccessful) r.body?.string() ?: "[]" else "[]"
                        }
                    }
                } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { "[]" }
                // A body that is not a JSON array, such as an object, throws and is replaced by an
                // empty array.
                changelog = try { JSONArray(changelogResp) } catch (_: Exception) { JSONArray() }

                val data       = JSONObject(resp)
                val serverVer  = data.optString("version",      APP_VERSION)
                val serverBuild= data.optString("build",        APP_BUILD)
                val notes      = data.optString("release_notes", "")
                val downloadUrl= data.optString("download_url", "/static/app/medapp-v4.apk")
                // Only build numbers decide: server "100" against local "99" gives 100 > 99, so an
                // update is offered. A non-numeric build such as "abc" becomes 0, which gives no
                // update. The version string is for display only.
                val serverBuildNum = serverBuild.toIntOrNull() ?: 0
                val currentBuild   = APP_BUILD.toIntOrNull() ?: 0
                val hasUpdate  = serverBuildNum > currentBuild
                progress.visibility = View.GONE
                buildUI(container, serverVer, serverBuild, notes, downloadUrl, hasUpdate)
            } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) {
                // Any failure of the version request or of parsing its JSON lands here and draws
                // the offline variant with local values only.
                progress.visibility = View.GONE
                buildUI(container, APP_VERSION, APP_BUILD, "", "", false, offline = true)
            }
        }
    }

    /**
     * Draws the installed-version card first. In offline mode it adds one offline card and stops.
     * Otherwise it adds the available-version card, one card per changelog release, and the fixed
     * history card.
     */
    private fun buildUI(container: LinearLayout, serverVer: String, serverBuild: String,
                        notes: String, downloadUrl: String, hasUpdate: Boolean, offline: Boolean = false) {
        val ctx = requireContext()

        container.addView(FormHelper.card(ctx, "📱 الإصدار المثبت") {
            addView(versionRow(ctx,    "",     "$APP_VERSION (build $APP_BUILD)"))
            addView(versionRow(ctx,    "",    when {
                offline    -> "📴 لا يوجد اتصال"
                hasUpdate  -> "🔴 يوجد تحديث جديد"
                else       -> "✅ أحدث إصدار"
            }))
            val btnRetry = MaterialButton(ctx).apply {
                text = "🔄 البحث عن تحديث"; textSize = 14f
                setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor(""))
                cornerRadius = 24
                layoutParams = LinearLayout.LayoutParams(-1,-2).also { it.setMargins(0,12,0,0) }
                // Retrying re-runs checkNow, which clears and redraws everything below.
                setOnClickListener { checkNow() }
            }
            addView(btnRetry)
        })

        if (offline) {
            container.addView(FormHelper.card(ctx, "📴 أوف لاين") {
                addView(FormHelper.section(ctx, "تحقق من الاتصال للبحث عن تحديثات جديدة"))
            })
            // Returning here means offline mode shows neither changelog nor history.
            return
        }

        // ── التحديث المتاح ────────────────────────────────────
        container.addView(FormHelper.card(ctx, if (hasUpdate) "🆕 تحديث متاح!" else "✅ آخر إصدار") {
            addView(versionRow(ctx, "الإصدار المتاح", "$serverVer (build $serverBuild)"))
            if (notes.isNotEmpty()) {
                addView(FormHelper.section(ctx, "ما الجديد:"))
                addView(TextView(ctx).apply {
                    text = notes; textSize = 13f; setTextColor(Color.parseColor(""))
                    setPadding(0,4,0,12); layoutParams = LinearLayout.LayoutParams(-1,-2)
                })
            }
            if (hasUpdate) {
                val btnDl = MaterialButton(ctx).apply {
                    text = "⬇️ تحميل التحديث"; textSize = 14f
                    setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor(""))
                    cornerRadius = 24
                    layoutParams = LinearLayout.LayoutParams(-1,-2).also { it.setMargins(0,8,0,0) }
                    // Passes the button itself so startDownload can show progress on it and later
                    // rewire it to install.
                    setOnClickListener { startDownload(downloadUrl, serverVer, this) }
                }
                addView(btnDl)
            }
        })

        // ── Changelog ────────────────────────────────────────
        val typeMap = mapOf(
            "new"     to Pair("", ""),
            "fix"     to Pair("", ""),
            "improve" to Pair("", ""),
            "design"  to Pair("", ""),
            "sec"     to Pair("", "")
        )
        // Each element should be an object carrying version, title, date and an items array;
        // non-object entries are skipped, and a missing items array yields a card with only the
        // date.
        for (i in 0 until changelog.length()) {
            val rel   = changelog.optJSONObject(i) ?: continue
            val items = rel.optJSONArray("items") ?: JSONArray()
            val badge = if (i == 0) "" else ""
            container.addView(FormHelper.card(ctx, "$badge${rel.optString("version")}${rel.optString("title")}") {
                addView(TextView(ctx).apply {
                    text = rel.optString("date"); textSize = 11f
                    setTextColor(Color.parseColor("")); setPadding(0,0,0,6)
                })
                for (j in 0 until items.length()) {
                    val item = items.optJSONObject(j) ?: continue
                    // An unknown or missing type falls back to an empty pair, which then feeds the
                    // pill's text and background color.
                    val (emoji, color) = typeMap[item.optString("type")] ?: Pair("", "")
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL; setPadding(0,8,0,8)
                        addView(TextView(ctx).apply {
                            text = emoji; textSize = 10f; setTextColor(Color.WHITE)
                            typeface = android.graphics.Typeface.DEFAULT_BOLD
                            val bg = android.graphics.drawable.GradientDrawable()
                            bg.cornerRadius = 30f; bg.setColor(Color.parseColor(color))
                            background = bg; setPadding(16,4,16,4)
                            layoutParams = LinearLayout.LayoutParams(-2,-2).also {
                                it.setMargins(0,2,0,0); it.marginEnd = 12
                            }
                        })
                        addView(LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            // Zero width with weight 1 lets the text column take all width left
                            // beside the pill.
                            layoutParams = LinearLayout.LayoutParams(0,-2,1f)
                            addView(TextView(ctx).apply {
                                text = item.optString("title"); textSize = 13f
                                typeface = android.graphics.Typeface.DEFAULT_BOLD
                                setTextColor(Color.parseColor(""))
                            })
                            val desc = item.optString("desc")
                            if (desc.isNotEmpty()) addView(TextView(ctx).apply {
                                text = desc; textSize = 12f; setTextColor(Color.parseColor(""))
                            })
                        })
                    })
                }
            })
        }

        // ── السجل التاريخي الكامل ────────────────────────────
        container.addView(FormHelper.card(ctx, "📋 الإصدارات السابقة") {
            // Hard-coded list, not fetched from the server, so it is shown the same way on every
            // check.
            listOf(
                Triple("", "build 39", "بطاقتي أوف لاين + طباعة البطاقة"),
                Triple("", "build 38", "فورم المريض طبق الأصل عن الويب — حقول كاملة + GCS منفصل + توقيعات"),
                Triple("", "build 37", "نوع التأمين + شركات خاص + قرية +50 + حساب السعر تلقائي"),
                Triple("", "build 36", "شركات التأمين أوف لاين + الفواتير والكمبيالات"),
                Triple("", "build 35", "إصلاح الفواتير والكمبيالات أوف لاين"),
                Triple("", "build 30", "بطاقة الموظف بـ Canvas + رفع الصورة"),
                Triple("", "build 25", "نظام المزامنة + حفظ المرضى أوف لاين"),
                Triple("", "build 20", "لوحة التحكم + الإحصائيات"),
                Triple("", "build 15", "تسجيل الدخول + نظام المراقبة"),
                Triple("", "build 1",  "إطلاق التطبيق من الصفر بخط Cairo")
            ).forEach { (ver, build, desc) ->
                addView(historyItem(ctx, ver, build, desc))
            }
        })
    }

    /**
     * Starts the download in the background through the system DownloadManager and returns at
     * once; completion is handled by the receiver registered below.
     */
    private fun startDownload(relativeUrl: String, version: String, btn: MaterialButton) {
        try {
            // The base URL's trailing slashes are trimmed because relativeUrl, like the default
            // download_url, starts with '/'; this avoids a doubled slash.
            val fullUrl  = session.baseUrl.trimEnd('/') + relativeUrl
            // Named from the server's version string, so version "9.3" saves as medapp-v9.3.apk in
            // the public Downloads directory.
            val fileName = "medapp-v${version}.apk"

            btn.text      = "⏳ جاري التحميل..."
            // Disabled so a second tap cannot enqueue another download while this one runs.
            btn.isEnabled = false

            // ── DownloadManager ───────────────────────────────────
            val request = DownloadManager.Request(Uri.parse(fullUrl)).apply {
                setTitle("MedApp v${version}")
                setDescription("جاري تحميل التحديث...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setMimeType("application/vnd.android.package-archive")
                // إضافة التوكن
                addRequestHeader("X-Auth-Token", SessionManager(requireContext()).token)
            }

            val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is what the receiver later matches against.
            downloadId = dm.enqueue(request)

            // ── BroadcastReceiver لسماع انتهاء التحميل ────────────
            downloadReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    // ACTION_DOWNLOAD_COMPLETE is broadcast for every download on the device, so
                    // other ids are ignored.
                    if (id != downloadId) return
                    // Unregistering on the first matching broadcast makes this run once; clearing
                    // the field tells onDestroyView there is nothing left to unregister.
                    requireContext().unregisterReceiver(this)
                    downloadReceiver = null

                    val file = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        fileName
                    )
                    // The completion broadcast also arrives for failed downloads, so the file's
                    // presence is used as the success test.
                    if (file.exists()) {
                        btn.text      = "📦 تثبيت التحديث"
                        btn.isEnabled = true
                        // Replaces the download listener, so the same button now installs instead
                        // of downloading again.
                        btn.setOnClickListener { installApk(file) }
                    } else {
                        btn.text      = "❌ فشل التحميل — أعد المحاولة"
                        btn.isEnabled = true
                    }
                }
            }
            // Registered on the fragment's context; it is unregistered either in onReceive or in
            // onDestroyView, whichever comes first.
            requireContext().registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )

            Toast.makeText(requireContext(), "⬇️ بدأ التحميل...", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            // Restores the original label and enables the button again so the user can retry after
            // the error toast.
            btn.text      = "⬇️ تحميل التحديث"
            btn.isEnabled = true
            Toast.makeText(requireContext(), "${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Non-null only while a download is pending and its receiver is registered.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    private fun installApk(file: java.io.File) {
        try {
            // The file is never handed to the installer unless its package name and signing
            // certificates match the running app's.
            if (!hasSameSigner(file)) {
                Toast.makeText(requireContext(), "خطأ في التثبيت: توقيع الملف غير مطابق", Toast.LENGTH_SHORT).show()
                return
            }
            // A content URI is built through FileProvider with the authority formed from the
            // package name plus ".provider".
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.provider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the package installer open the content URI; the new-task
                // flag starts it as its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "خطأ في التثبيت: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION")
    private fun hasSameSigner(file: java.io.File): Boolean {
        val pm  = requireContext().packageManager
        val own = requireContext().packageName
        // Parses the APK's manifest and signatures; if the file cannot be parsed the result is
        // null, so the check fails.
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        // An APK for a different package is rejected even if its signatures would match.
        if (archive.packageName != own) return false
        val installed = pm.getPackageInfo(own, PackageManager.GET_SIGNATURES)
        // Signatures are compared as sets of their char-string encodings, so order does not
        // matter. A null list fails, and an empty set is rejected below so that two empty sets
        // cannot count as a match.
        val archiveSigs   = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    /**
     * Builds one label and value row; weights 1 and 2 give the label a third of the width and the
     * value two thirds.
     */
    private fun versionRow(ctx: Context, label: String, value: String) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(-1,-2).also { it.setMargins(0,4,0,4) }
            addView(TextView(ctx).apply { text = label; textSize = 13f; setTextColor(Color.parseColor("")); layoutParams = LinearLayout.LayoutParams(0,-2,1f) })
            addView(TextView(ctx).apply { text = value; textSize = 13f; setTextColor(Color.parseColor("")); typeface = android.graphics.Typeface.DEFAULT_BOLD; layoutParams = LinearLayout.LayoutParams(0,-2,2f) })
        }

    /**
     * Builds one history row: a colored tag on the left, then a description over its build label
     * in a column that fills the remaining width.
     */
    private fun historyItem(ctx: Context, ver: String, build: String, desc: String) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(-1,-2).also { it.setMargins(0,0,0,10) }
            setPadding(0,8,0,8)
            addView(TextView(ctx).apply { text = ver; textSize = 11f; setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("")); setPadding(12,4,12,4); layoutParams = LinearLayout.LayoutParams(-2,-2).also { it.gravity = android.view.Gravity.CENTER_VERTICAL; it.setMargins(0,0,10,0) } })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0,-2,1f)
                addView(TextView(ctx).apply { text = desc; textSize = 12f; setTextColor(Color.parseColor("")) })
                addView(TextView(ctx).apply { text = build; textSize = 10f; setTextColor(Color.parseColor("")) })
            })
        }

    /**
     * Unregisters a receiver still waiting on a download so it does not outlive the view; an error
     * from an already unregistered receiver is swallowed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        downloadReceiver?.let {
            try { requireContext().unregisterReceiver(it) } catch (_: Exception) {}
            downloadReceiver = null
        }
    }
}
