/*
 * Hosts the whole signed-in app: it restores the session, builds a code-generated navigation
 * drawer, and swaps screen fragments into one container. navigateTo shows root screens and clears
 * the back stack, while the open* methods push detail, form or web fragments on top of it. The
 * shared fields currentScreen, profileLocked, expiredMode and navQuery decide which drawer rows
 * exist, which row is highlighted and where navigation may go. A main-thread Handler loop and
 * onResume run doSystemCheck for lockdown, device block and system messages, and a network flow
 * starts a sync whenever the device comes back online. onCreate must build the views before it
 * fills the drawer header or its items, because those steps write into lateinit views that the
 * drawer builder creates.
 */
package com.mimetia.sos.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.data.models.SystemMessage
import com.mimetia.sos.data.repository.SyncManager
import com.mimetia.sos.services.DutyService
import com.mimetia.sos.utils.CallAlerts
import com.mimetia.sos.utils.LocationReporter
import com.mimetia.sos.utils.NetworkMonitor
import com.mimetia.sos.utils.PushToken
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.SosAlerts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Single activity whose fragments call back into its public open*, navigateTo, lockForProfile,
 * onProfileCompleted and setOffline methods.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvOffline: TextView
    private lateinit var navItemsContainer: LinearLayout
    private lateinit var tvDrawerName: TextView
    private lateinit var tvDrawerRole: TextView
    private lateinit var tvDrawerCenter: TextView
    private lateinit var ivDrawerLogo: ImageView
    /**
     * Id of the newest system message already shown. checkNewMessages ignores any message whose id
     * is not above it. It starts at 0 on every new activity instance because it is not stored
     * anywhere.
     */
    private var lastMsgId = 0
    /**
     * Last screen accepted by navigateTo. The back handler, highlightNav and the group-collapse
     * rule all read it; opening a web page from the drawer does not change it.
     */
    private var currentScreen: Screen = Screen.DASHBOARD
    /**
     * Time when the last system check started. Both the monitoring loop and checkSystemStatus
     * write it, so a manual check within 5 seconds of a periodic one is skipped.
     */
    private var lastCheckTime = 0L
    /**
     * Stops the lockdown activity from being launched again on every poll. onResume clears it once
     * more than 5 seconds have passed since the last check, so a lockdown that is still active is
     * shown again.
     */
    private var isLockdownShown = false
    /**
     * Runs on the main looper so the monitoring runnable can touch activity state; onDestroy
     * removes everything posted to it.
     */
    private val monitorHandler    = Handler(Looper.getMainLooper())
    /**
     * Delay in milliseconds between two periodic system checks.
     */
    private val MONITOR_INTERVAL  = 10_000L
    /**
     * True for 2 seconds after the first back press on the dashboard; a second press inside that
     * window finishes the activity.
     */
    private var backPressedOnce   = false
    /**
     * Set before the dialog is built and never cleared, so each activity instance shows at most
     * one update prompt.
     */
    private var updateDialogShown = false   // ✅ يمنع تعدد النوافذ
    /**
     * Fallback shown in the update dialog when the server response has no version.
     */
    private val APP_VERSION = "9.2"
    /**
     * Compared as an integer with the server build; also used as the default when the server sends
     * no build.
     */
    private val APP_BUILD   = "99"

    /**
     * One drawer entry. It opens a native Screen when screen is set, otherwise the web path.
     * adminOnly, staffOnly and writeOnly are all checked in buildNavItems, and an item must pass
     * every flag to be shown.
     */
    data class NavItem(
        val icon: String,
        val label: String,
        val screen: Screen?,
        val adminOnly: Boolean = false,
        val group: String = "",
        val web: String? = null,        // صفحة ويب تُفتح داخل التطبيق
        val staffOnly: Boolean = false, // تظهر للموظف فقط (مثل مصروفاتي)
        val writeOnly: Boolean = false, // تظهر لمن له صلاحية كتابة فقط
    )

    // مجموعات الدرج بالترتيب: (المفتاح، العنوان، اللون)
    private val navGroups = listOf(
        Triple("home",     "الرئيسية", "#60A5FA"),
        Triple("patients", "المرضى والحالات", "#F87171"),
        Triple("finance",  "الفواتير والمالية", "#34D399"),
        Triple("ops",      "التشغيل والفريق", "#FBBF24"),
        Triple("me",       "حسابي", "#A78BFA"),
        Triple("admin",    "الإدارة", "#94A3B8"),
    )

    // كل عنصر يُعرَّف مرة واحدة هنا — الشريط الجانبي يُبنى منه تلقائياً
    private val navItems: List<NavItem> = listOf(
        // الرئيسية
        NavItem("📊", "لوحة التحكم",               Screen.DASHBOARD,      group = "home"),
        // المرضى والحالات
        NavItem("➕", "مريض جديد",                  Screen.NEW_PATIENT,    group = "patients", writeOnly = true),
        NavItem("👥", "المرضى",                     Screen.PATIENTS,       group = "patients"),
        NavItem("📇", "سجلات المرضى",              Screen.PROFILES,       group = "patients"),
        NavItem("🛂", "نموذج الجسر",               Screen.BRIDGE,         group = "patients"),
        // الفواتير والمالية
        NavItem("🧾", "الفواتير",                  Screen.INVOICES,       group = "finance"),
        NavItem("📝", "الكمبيالات",                Screen.PROMISSORIES,   group = "finance"),
        NavItem("🧮", "المحاسبة",                   Screen.ACCOUNTING, adminOnly = true, group = "finance"),
        NavItem("💸", "مصروفاتي",                 Screen.EXPENSES,       group = "finance", staffOnly = true, writeOnly = true),
        NavItem("🏷️", "التسعيرة",                  Screen.PRICING,    adminOnly = true, group = "finance"),
        NavItem("💉", "أسعار اللوازم", null, group = "finance", web = "/supplies", adminOnly = true),
        NavItem("🏥", "شركات التأمين",             Screen.INSURANCE,  adminOnly = true, group = "finance"),
        // التشغيل والفريق
        NavItem("✅", "Check List",                Screen.CHECKLIST,      group = "ops"),
        NavItem("🗒️", "المذكرات",                  Screen.MEMOS,          group = "ops"),
        NavItem("🚑", "السيارات",                  Screen.VEHICLES, adminOnly = true, group = "ops"),
        NavItem("🪪", "الموظفون",                  Screen.EMPLOYEES, adminOnly = true, group = "ops"),
        NavItem("💵", "رواتب الموظفين",            null, adminOnly = true, group = "ops", web = "/accounting?tab=salaries"),
        NavItem("👤", "المستخدمون",               Screen.USERS,  adminOnly = true, group = "ops"),
        // حسابي
        NavItem("💳", "بطاقتي",                    Screen.MY_CARD,        group = "me"),
        NavItem("🙂", "ملفي الشخصي",             Screen.MY_PROFILE,     group = "me"),
        NavItem("🚨", "جاهزية الطوارئ",           Screen.ALERT_SETUP,    group = "me"),
        NavItem("📻", "المخشير",                   null, group = "me", web = "/call/radio"),
        NavItem("🎧", "مكالمات الطاقم",            null, group = "me", web = "/calls"),
        NavItem("🔔", "التحديثات",                 Screen.UPDATES,        group = "me"),
        // الإدارة
        NavItem("⚙️", "إعدادات المركز",            Screen.SETTINGS, adminOnly = true, group = "admin"),
        NavItem("🛡️", "الأمان",                    Screen.SECURITY, adminOnly = true, group = "admin"),
        NavItem("📋", "تقرير الطوارئ",            null, adminOnly = true, group = "admin", web = "/sos/report"),
    )

    /**
     * Trimmed text of the drawer search field. When it is not empty, items are kept only if their
     * label contains it (case-sensitive), and every group is forced open.
     */
    private var navQuery = ""
    /**
     * Converts dp to pixels and truncates, e.g. 300 at density 2.75 gives 825 px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()
    /**
     * Muted colour shared by the group titles, arrows, search hint and the empty-result text.
     */
    private val NAV_MUTED = Color.parseColor("#7D8FC4")
    private val NAV_TEXT  = Color.parseColor("#C9D3F2")
    /**
     * Picks the bold or medium Cairo font; the nullable return reflects that ResourcesCompat may
     * fail to load the font.
     */
    private fun navFont(bold: Boolean): Typeface? =
        ResourcesCompat.getFont(this, if (bold) R.font.cairo_bold else R.font.cairo_medium)
    /**
     * Builds a rounded background whose corner radius r is given in dp; a 1 dp border is added
     * only when a stroke colour is passed.
     */
    private fun roundedRect(fill: Int, r: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = r.dp().toFloat()
            if (stroke != null) setStroke(1.dp(), stroke)
        }
    /**
     * Sets text, size in sp, colour and font in one call and returns the same TextView, so it
     * chains with apply and also.
     */
    private fun TextView.text(t: String, size: Float, color: Int, bold: Boolean = false) =
        apply { text = t; textSize = size; setTextColor(color); typeface = navFont(bold) }

    /**
     * Order matters here: the session and ApiClient come first, then the expired-admin redirect,
     * then the views, then the first screen, and only then the background checks that may navigate
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        session = SessionManager(this)
        if (session.token.isNotEmpty() && session.baseUrl.isNotEmpty())
            // ApiClient is configured only when both a token and a base URL are stored.
            ApiClient.init(session.baseUrl, session.token, session.deviceId)

        // اشتراك منتهي → الأدمن يُحوَّل لشاشة انتهاء الاشتراك
        if (session.subExpired && session.user?.isAdmin == true) {
            // An expired admin is sent to the expiry screen before any view is built, and the
            // return skips all later setup.
            startActivity(Intent(this, SubscriptionExpiredActivity::class.java)
                .putExtra("end_date", session.subEndDate)
                .putExtra("days_left", session.subDaysLeft))
            finish()
            return
        }
        // وضع «منتهي» لغير الأدمن: تبقى صفحات محدودة فقط متاحة
        expiredMode = session.subExpired && !(session.user?.isAdmin == true)
        // initViews creates the drawer views that setupDrawerHeader and buildNavItems write to, so
        // it must run first; buildNavItems also reads expiredMode, which is set just above.
        initViews()
        setupDrawerHeader()
        buildNavItems()
        // The first screen follows priority order: expired mode opens the new-patient form and
        // shows the notice, incomplete alert setup opens its setup screen, and otherwise the
        // dashboard opens.
        if (expiredMode) {
            navigateTo(Screen.NEW_PATIENT)
            showExpiredNotice()
        } else if (SosAlerts.needsSetup(this)) {
            // جاهزية التنبيهات غير مكتملة → شاشة الإعداد أولاً
            navigateTo(Screen.ALERT_SETUP)
        } else {
            navigateTo(Screen.DASHBOARD)
        }
        // Creates the SOS notification channel regardless of which first screen was chosen.
        SosAlerts.ensureChannel(this)
        // Runs after the first navigateTo, so a web page requested by the launching intent is
        // pushed above the root screen and Back returns to that screen.
        handleOpenIntent(intent)
        // عند إبلاغ الخادم بنقص بطاقة الموظف → قفل الحساب عليها
        ApiClient.onProfileIncomplete = { runOnUiThread { if (!isFinishing) lockForProfile() } }
        // Asks the server whether the employee card is complete; the answer may lock or unlock
        // navigation.
        checkProfileCard()

        // The remaining calls start network work that runs in parallel; none of them waits for
        // another.
        registerDevice()
        setupNotifications()
        checkSystemStatus()
        startMonitoring()
        startSyncObserver()
        checkForUpdate()
        setupBackHandler()
    }

    /**
     * Back presses are handled in priority order: close an open drawer, then pop a pushed
     * fragment, then return to the dashboard from any other root screen, and only on the dashboard
     * use double-press-to-exit.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    drawerLayout.isDrawerOpen(Gravity.START) -> {
                        drawerLayout.closeDrawer(Gravity.START)
                    }
                    // Pushed detail, form and web pages are popped one at a time before the root
                    // screen is left.
                    supportFragmentManager.backStackEntryCount > 0 -> {
                        supportFragmentManager.popBackStack()
                    }
                    currentScreen != Screen.DASHBOARD -> {
                        navigateTo(Screen.DASHBOARD)
                    }
                    else -> {
                        // The second press inside the 2-second window finishes the activity; the
                        // first press only arms the flag and shows a hint.
                        if (backPressedOnce) {
                            finish()
                        } else {
                            backPressedOnce = true
                            Toast.makeText(this@MainActivity,
                                "اضغط رجوع مرّة أخرى للخروج",
                                Toast.LENGTH_SHORT).show()
                            // Each first press posts its own reset 2000 ms later on a fresh
                            // main-looper Handler.
                            Handler(Looper.getMainLooper()).postDelayed({ backPressedOnce = false }, 2000)
                        }
                    }
                }
            }
        })
    }

    // ✅ يفحص تحديث جديد ويطلب من المستخدم تنزيل التطبيق
    private fun checkForUpdate() {
        // Reads update info off the main thread and shows the dialog back on the main thread. Any
        // failure, including malformed JSON, is silently ignored.
        lifecycleScope.launch {
            try {
                val body = withContext(Dispatchers.IO) { loadUpdateInfo(this@MainActivity) }
                val json = JSONObject(body)

                // A non-numeric server build becomes 0 and so never counts as newer. With "100"
                // from the server and build 99 here, the dialog is shown.
                val serverBuildNum = json.optString("build", APP_BUILD).toIntOrNull() ?: 0
                val serverVersion  = json.optString("version", APP_VERSION)
                val notes          = json.optString("release_notes", "")
                // رابط التنزيل من السيرفر
                var dlUrl = json.optString("download_url", "/static/app/mimetia-v4.apk")

                val currentBuildNum = APP_BUILD.toIntOrNull() ?: 0
                // Shows the dialog only for a strictly higher build, only once, and never while
                // the activity is finishing.
                if (serverBuildNum > currentBuildNum && !updateDialogShown && !isFinishing) {
                    updateDialogShown = true
                    // إذا الرابط نسبي نضيف عنوان الخادم
                    if (!dlUrl.startsWith("http")) dlUrl = session.baseUrl.trimEnd('/') + dlUrl

                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("🆕 يتوفّر تحديث جديد")
                        .setMessage(
                            "نزل إصدار جديد للتطبيق: v$serverVersion" +
                            (if (notes.isNotBlank()) "\n\nما الجديد:\n$notes" else "") +
                            "\n\nننصح بالتحديث للحصول على أحدث الميزات والإصلاحات."
                        )
                        .setCancelable(true)
                        .setPositiveButton("⬇️ تنزيل") { _, _ ->
                            try {
                                // The link is handed to whatever app handles ACTION_VIEW; if none
                                // can open it, the exception below shows a toast.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dlUrl)))
                            } catch (e: Exception) {
                                Toast.makeText(this@MainActivity, "تعذّر فتح رابط التنزيل", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("إغلاق", null)
                        .show()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Marks the app as visible for SOS alert handling. Location reporting starts only when some
     * location permission is held, and the duty service is resumed on every start.
     */
    override fun onStart() {
        super.onStart(); SosAlerts.appVisible = true
        // عند الظهور: تشغيل إرسال الموقع واستئناف خدمة المناوبة
        if (SosAlerts.hasAnyLocation(this)) LocationReporter.start(applicationContext)
        DutyService.resume(applicationContext)
    }
    /**
     * Reverses onStart, except that DutyService is not stopped here, so it keeps running while the
     * activity is hidden.
     */
    override fun onStop()  { SosAlerts.appVisible = false; LocationReporter.stop(applicationContext); super.onStop() }
    /**
     * An intent delivered to an existing instance is handled the same way as the launching one.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleOpenIntent(intent) }

    // فتح صفحة ويب داخل التطبيق عند وجود open_web في الـ Intent (مثلاً من إشعار)
    private fun handleOpenIntent(i: Intent?) {
        i ?: return
        val web = i.getStringExtra("open_web") ?: return
        i.removeExtra("open_web")
        if (web.startsWith("/")) openWebPage(web, i.getStringExtra("open_title") ?: "")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When request 1002 comes back with at least one granted permission, location reporting
        // starts right away instead of waiting for the next onStart.
        if (requestCode == 1002 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) LocationReporter.start(applicationContext)
    }

    /**
     * Resuming more than 5 seconds after the last check re-arms the lockdown guard and checks
     * again. At exactly 5000 ms neither this test nor the throttle in checkSystemStatus lets a
     * check through.
     */
    override fun onResume() {
        super.onResume()
        if (System.currentTimeMillis() - lastCheckTime > 5000) {
            isLockdownShown = false
            checkSystemStatus()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the self-reposting monitoring runnable; without this it would keep rescheduling
        // after the activity is destroyed.
        monitorHandler.removeCallbacksAndMessages(null)
    }

    /**
     * buildDrawerShell assigns the drawer's lateinit views, so it must run before anything reads
     * them.
     */
    private fun initViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        tvTitle      = findViewById(R.id.tvTitle)
        tvOffline    = findViewById(R.id.tvOffline)
        buildDrawerShell()
        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener {
            if (drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START)
            else
                drawerLayout.openDrawer(Gravity.START)
        }
    }

    /**
     * Public so other screens can ask for logout. The session is cleared only after the user
     * confirms, and then the login screen replaces this activity.
     */
    fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("تسجيل الخروج")
            .setMessage("هل تريد تسجيل الخروج؟")
            .setPositiveButton("خروج") { _, _ ->
                session.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    // ─── بناء الدرج: شريط علوي + رأس (شعار، المركز، إغلاق) + بحث + العناصر + الذيل ───
    private fun buildDrawerShell() {
        // Builds the whole drawer in code and assigns ivDrawerLogo, tvDrawerCenter,
        // navItemsContainer, tvDrawerName and tvDrawerRole. removeAllViews clears any views from
        // the layout file, so only what is built here is shown.
        val drawer = findViewById<LinearLayout>(R.id.navDrawer)
        drawer.removeAllViews()
        drawer.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // خلفية بحرية متدرّجة
        drawer.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#0F1D45"), Color.parseColor("#13245A"), Color.parseColor("#0F1D45")))
        // Keeps the drawer at 300 dp unless that exceeds 86% of the screen, e.g. density 3 and a
        // 1000 px wide screen give min(900, 860) = 860 px.
        drawer.layoutParams = drawer.layoutParams.apply {
            // العرض: 300dp بحد أقصى 86% من عرض الشاشة
            width = (300).dp().coerceAtMost((resources.displayMetrics.widthPixels * 0.86).toInt())
        }
        // شريط زخرفي رفيع أعلى الدرج
        drawer.addView(View(this).apply { setBackgroundResource(R.drawable.bg_livery) },
            LinearLayout.LayoutParams(-1, (4).dp()))

        // ── رأس الدرج: شعار على لوحة بيضاء + اسم المركز + إغلاق
        drawer.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding((16).dp(), (34).dp(), (16).dp(), (14).dp())
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.ic_logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = roundedRect(Color.WHITE, 16)
                setPadding((4).dp(), (4).dp(), (4).dp(), (4).dp())
                elevation = (4).dp().toFloat()
            }.also { ivDrawerLogo = it },
                LinearLayout.LayoutParams((52).dp(), (52).dp()).apply { marginEnd = (12).dp() })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@MainActivity).text("مركز الإسعاف", 14.5f, Color.WHITE, bold = true)
                    .apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
                    .also { tvDrawerCenter = it })
                addView(TextView(this@MainActivity).text("نظام إدارة الإسعاف", 11.5f, Color.parseColor("#93A4D8"), bold = true))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@MainActivity).text("✕", 16f, Color.WHITE, bold = true).apply {
                gravity = Gravity.CENTER
                background = roundedRect(Color.argb(26, 255, 255, 255), 10)
                setOnClickListener { drawerLayout.closeDrawer(Gravity.START) }
            }, LinearLayout.LayoutParams((34).dp(), (34).dp()))
        })
        // فاصل رفيع خفيف
        drawer.addView(View(this).apply { setBackgroundColor(Color.argb(20, 255, 255, 255)) },
            LinearLayout.LayoutParams(-1, (1).dp()).apply { marginStart = (16).dp(); marginEnd = (16).dp() })

        // ── 🔍 بحث في القائمة
        drawer.addView(EditText(this).apply {
            hint = "🔍  ابحث في القائمة…"; textSize = 13f; typeface = navFont(false); setSingleLine()
            setTextColor(Color.WHITE); setHintTextColor(NAV_MUTED)
            background = roundedRect(Color.argb(18, 255, 255, 255), 11, Color.argb(26, 255, 255, 255))
            setPadding((12).dp(), 0, (12).dp(), 0)
            addTextChangedListener(object : TextWatcher {
                // Every edit stores the trimmed query and rebuilds the item list, so filtering
                // happens while the user types.
                override fun afterTextChanged(s: Editable?) { navQuery = s?.toString()?.trim() ?: ""; buildNavItems() }
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
        }, LinearLayout.LayoutParams(-1, (40).dp()).apply { setMargins((12).dp(), (12).dp(), (12).dp(), (4).dp()) })

        // ── قائمة العناصر المُجمَّعة (تُعاد بناؤها ديناميكياً) ──
        navItemsContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding((10).dp(), (2).dp(), (10).dp(), (12).dp()) }
        drawer.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false
            // Zero height with weight 1 makes the scrolling list fill the space between the search
            // field and the footer, which keeps the footer pinned to the bottom.
            addView(navItemsContainer) }, LinearLayout.LayoutParams(-1, 0, 1f))

        // ── ذيل الدرج: المستخدم (يفتح ملفي الشخصي) + تسجيل الخروج ──
        val foot = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding((10).dp(), (10).dp(), (10).dp(), (12).dp())
            setBackgroundColor(Color.argb(30, 0, 0, 0)) }
        foot.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding((8).dp(), (7).dp(), (8).dp(), (7).dp())
            // Fill colour 0 is fully transparent, so only the corner shape is kept for the row.
            background = roundedRect(0, 12)
            // Goes through navigateTo, so profile-lock rules still apply to this shortcut.
            setOnClickListener { drawerLayout.closeDrawers(); navigateTo(Screen.MY_PROFILE) }
        }.also { row ->
            // أفاتار: أول حرف من الاسم
            val init = (session.user?.displayName ?: "م").trim().firstOrNull()?.toString()
                ?.replace("أ", "ا")?.replace("إ", "ا")?.replace("آ", "ا") ?: "م"
            row.addView(TextView(this).text(init, 16f, Color.WHITE, bold = true).apply {
                gravity = Gravity.CENTER
                background = roundedRect(Color.parseColor("#1D4ED8"), 12, Color.argb(50, 255, 255, 255)) },
                LinearLayout.LayoutParams((38).dp(), (38).dp()).apply { marginEnd = (10).dp() })
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@MainActivity).text("المستخدم", 13.5f, Color.WHITE, bold = true)
                    .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }.also { tvDrawerName = it })
                addView(TextView(this@MainActivity).text("", 11f, Color.parseColor("#93A4D8"), bold = true)
                    .also { tvDrawerRole = it })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Arrow shown at the end of the profile row.
            row.addView(TextView(this).text("‹", 18f, NAV_MUTED, bold = true))
        })
        // Logout always asks for confirmation through confirmLogout.
        foot.addView(TextView(this).text("⎋  تسجيل الخروج", 13.5f, Color.parseColor("#FCA5A5"), bold = true).apply {
            gravity = Gravity.CENTER
            background = roundedRect(Color.argb(30, 220, 38, 38), 11, Color.argb(50, 248, 113, 113))
            setOnClickListener { confirmLogout() }
        }, LinearLayout.LayoutParams(-1, (42).dp()).apply { topMargin = (6).dp() })
        drawer.addView(View(this).apply { setBackgroundColor(Color.argb(20, 255, 255, 255)) },
            LinearLayout.LayoutParams(-1, (1).dp()))
        drawer.addView(foot)
    }

    /**
     * Fills the header that buildDrawerShell created, so it must run after it. The values are read
     * once, when this method is called.
     */
    private fun setupDrawerHeader() {
        val user = session.user
        tvDrawerName.text = user?.displayName ?: "المستخدم"

        // اسم المركز، وإلا كوده
        val center = session.centerName
        // Uses the center's name when it is set; otherwise it shows a label followed by the center
        // code.
        tvDrawerCenter.text = if (center.isNotEmpty())
            center
        else "مركز: " + session.centerCode

        // الدور
        tvDrawerRole.text = if (user?.isAdmin == true) "👑 مدير النظام" else "👤 موظف"

        val logoUrl = session.logoUrl
        // With no logo URL the bundled logo stays. Otherwise Glide caches the image and falls back
        // to the bundled logo while loading and on error.
        if (logoUrl.isNotEmpty()) {
            Glide.with(this)
                .load(logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .fitCenter()
                .into(ivDrawerLogo)
        }
    }

    /**
     * Points to the badge on the memos row of the latest rebuild. It stays null when that row is
     * filtered out, and refreshMemoBadge then changes nothing.
     */
    private var memoBadge: TextView? = null   // شارة عدد المذكرات غير المقروءة

    // ─── المجموعات المطويّة في الدرج (تُحفظ محلياً) ───
    private fun navClosed(): MutableSet<String> =
        getSharedPreferences("mimetia_prefs", Context.MODE_PRIVATE).getStringSet("nav_closed", emptySet())!!.toMutableSet()

    /**
     * Rebuilds the drawer list from navItems on each call. Items are filtered first, then grouped
     * in navGroups order, then rendered, highlighted and given a fresh memo count.
     */
    private fun buildNavItems() {
        navItemsContainer.removeAllViews()
        val user = session.user
        val isAdmin = user?.isAdmin == true
        // من لا يملك صلاحية الكتابة لا يرى عناصر writeOnly
        val canWrite = user?.canWrite != false

        // Screens still reachable in expired mode. Web items have no screen, so expired mode hides
        // all of them.
        val expiredAllowed = setOf(Screen.NEW_PATIENT, Screen.PATIENTS, Screen.PROFILES,
            Screen.INVOICES, Screen.PROMISSORIES, Screen.BRIDGE, Screen.EXPENSES, Screen.UPDATES)
        val filteredItems = navItems.filter { item ->
            if (item.adminOnly && !isAdmin) return@filter false
            if (item.staffOnly && isAdmin) return@filter false
            if (item.writeOnly && !canWrite) return@filter false
            if (expiredMode && (item.screen == null || item.screen !in expiredAllowed)) return@filter false
            // While the profile is locked only these three screens stay, and web items drop out
            // because their screen is null.
            if (profileLocked && item.screen != Screen.MY_PROFILE && item.screen != Screen.UPDATES && item.screen != Screen.ALERT_SETUP) return@filter false
            if (navQuery.isNotEmpty() && !item.label.contains(navQuery)) return@filter false
            true
        }
        // Read once per rebuild; the click handlers below read the stored set again when they
        // toggle.
        val closed = navClosed()
        memoBadge = null
        for ((gid, glabel, gcolor) in navGroups) {
            val groupItems = filteredItems.filter { it.group == gid }
            // Groups with no remaining items get no header at all.
            if (groupItems.isEmpty()) continue
            val accent = Color.parseColor(gcolor)
            // مجموعة مطويّة (إلا أثناء البحث، أو إذا تحتوي الشاشة الحالية)
            val collapsed = navQuery.isEmpty() && gid in closed &&
                groupItems.none { it.screen == currentScreen }
            // حاوية العناصر
            val group = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                visibility = if (collapsed) View.GONE else View.VISIBLE
            }
            // رأس المجموعة (قابل للنقر للطيّ/الفتح)
            val arrow = TextView(this).text(if (collapsed) "‹" else "⌄", 12f, NAV_MUTED, bold = true)
            navItemsContainer.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding((8).dp(), (12).dp(), (8).dp(), (4).dp())
                addView(View(this@MainActivity).apply { background = roundedRect(accent, 2) },
                    LinearLayout.LayoutParams((6).dp(), (6).dp()).apply { marginEnd = (8).dp() })
                addView(TextView(this@MainActivity).text(glabel, 11.5f, NAV_MUTED, bold = true),
                    LinearLayout.LayoutParams(0, -2, 1f))
                addView(arrow)
                setOnClickListener {
                    // Reads the container's live visibility rather than the initial collapsed
                    // value, so repeated taps keep alternating. The new state is saved so it
                    // survives rebuilds and restarts.
                    val nowHidden = group.visibility != View.VISIBLE
                    group.visibility = if (nowHidden) View.VISIBLE else View.GONE
                    arrow.text = if (nowHidden) "⌄" else "‹"
                    val closedGroups = navClosed()
                    if (nowHidden) closedGroups.remove(gid) else closedGroups.add(gid)
                    getSharedPreferences("mimetia_prefs", Context.MODE_PRIVATE).edit().putStringSet("nav_closed", closedGroups).apply()
                }
            })
            groupItems.forEach { item ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding((8).dp(), (6).dp(), (8).dp(), (6).dp())
                    // نُبرز الشاشة النشطة حتى بعد إعادة بناء الشريط (بحث/طيّ)
                    tag = item.screen ?: "web:${item.web}"
                    // Stores the group colour under a view-id key. highlightNav treats any view
                    // carrying this tag as a nav row and uses the colour for the active icon tile.
                    setTag(R.id.navItemsContainer, gcolor)   // لون المجموعة للإبراز لاحقاً
                    // شريط تمييز للشاشة النشطة (مخفي افتراضياً)
                    addView(View(this@MainActivity).apply { id = R.id.activeIndicator
                        background = roundedRect(Color.parseColor("#DC2626"), 2); visibility = View.GONE },
                        LinearLayout.LayoutParams((3).dp(), (24).dp()).apply { marginEnd = (5).dp() })
                    addView(TextView(this@MainActivity).text(item.icon, 16f, Color.WHITE).apply {
                        id = R.id.tvNavIcon
                        gravity = Gravity.CENTER
                        background = roundedRect(Color.argb(16, 255, 255, 255), 10)
                    },
                        LinearLayout.LayoutParams((36).dp(), (36).dp()).apply { marginEnd = (11).dp() })
                    addView(TextView(this@MainActivity).text(item.label, 14.5f, NAV_TEXT, bold = true)
                        .apply { id = R.id.tvNavLabel; maxLines = 1 },
                        LinearLayout.LayoutParams(0, -2, 1f))
                    // Only the memos row gets an unread badge; it stays hidden until a positive
                    // count arrives.
                    if (item.screen == Screen.MEMOS) {
                        val badge = TextView(this@MainActivity).text("", 10.5f, Color.WHITE, bold = true).apply {
                            background = roundedRect(Color.parseColor("#EF4444"), 20)
                            setPadding((7).dp(), 0, (7).dp(), 0); visibility = View.GONE
                        }
                        memoBadge = badge
                        addView(badge)
                    }
                    setOnClickListener {
                        drawerLayout.closeDrawers()
                        when {
                            // A screen takes precedence over a web path when an item has both.
                            item.screen != null -> navigateTo(item.screen)
                            item.web != null -> {
                                // مسارات /call/... تُفتح في شاشة المكالمة الأصلية
                                if (item.web.startsWith("/call/"))
                                    startActivity(Intent(this@MainActivity, com.mimetia.sos.ui.screens.CallActivity::class.java)
                                        .putExtra(CallActivity.EXTRA_PATH, item.web))
                                else {
                                    openWebPage(item.web, item.label)
                                    // Highlights the web row by its tag; currentScreen is left as
                                    // it was, so a later rebuild highlights the last native screen
                                    // again.
                                    highlightNav(null, webTag = "web:${item.web}")
                                }
                            }
                        }
                    }
                }
                group.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (2).dp() })
            }
            navItemsContainer.addView(group)
        }
        // Shown only when nothing passes the filters, for example when a search matches no label.
        if (filteredItems.isEmpty())
            navItemsContainer.addView(TextView(this).text("لا نتائج مطابقة", 13f, NAV_MUTED, bold = true).apply {
                gravity = Gravity.CENTER; setPadding(0, (24).dp(), 0, 0) })
        // New rows start without highlighting, so the active row is marked again after every
        // rebuild.
        highlightNav(currentScreen)
        // Each rebuild, including every search keystroke, requests a new unread count.
        refreshMemoBadge()
    }

    /**
     * Fetches the unread memo count and updates whichever badge memoBadge points to when the reply
     * arrives. A missing count reads as 0 and hides the badge, and failures leave it unchanged.
     */
    private fun refreshMemoBadge() {
        lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getMemosUnread()
                val n = resp.body()?.get("count")?.asInt ?: 0
                memoBadge?.apply {
                    text = n.toString()
                    visibility = if (n > 0) View.VISIBLE else View.GONE
                }
            } catch (_: Exception) {}
        }
    }

    // وضع «منتهي»: إظهار تنبيه تجديد الاشتراك مرة واحدة بعد دخول الصفحة
    private var expiredMode  = false
    /**
     * Ensures the expired-subscription dialog appears at most once per activity instance.
     */
    private var expiredNoticeShown = false
    private fun showExpiredNotice() {
        if (expiredNoticeShown) return
        expiredNoticeShown = true
        // The end date is added to the message only when it is not empty.
        val end = session.subEndDate
        AlertDialog.Builder(this)
            .setTitle("🔒 انتهى اشتراك المركز")
            .setMessage(
                "انتهى الاشتراك${if (end.isNotEmpty()) " بتاريخ $end" else ""}.\n\n" +
                "يمكنك الاستمرار في: المرضى وسجلاتهم، تسجيل الحالات، الفواتير، الكمبيالات، والجسر — " +
                "حتى يتم التجديد.\nتواصل مع الإدارة لتجديد الاشتراك."
            )
            .setCancelable(true)
            .setPositiveButton("حسناً", null)
            .show()
    }

    /**
     * Marks one drawer row as active and resets all the others. A webTag, when given, takes
     * precedence over the screen. It does nothing if it is called before the drawer exists.
     */
    private fun highlightNav(active: Screen?, webTag: String? = null) {
        if (!::navItemsContainer.isInitialized) return
        val activeTag: Any? = webTag ?: active
        // Walks the view tree recursively. Views carrying the colour tag are handled as rows and
        // not entered; other ViewGroups, such as group containers, are searched inside.
        fun walk(parent: ViewGroup) {
            for (i in 0 until parent.childCount) {
                val v = parent.getChildAt(i)
                val color = v.getTag(R.id.navItemsContainer) as? String
                if (color != null) {
                    // Tags are compared with equals, so a Screen matches the enum value and a web
                    // row matches the same "web:" string.
                    val on = v.tag == activeTag
                    v.background = if (on) roundedRect(Color.argb(34, 255, 255, 255), 11) else null
                    (v.findViewById<TextView>(R.id.tvNavLabel))?.apply {
                        setTextColor(if (on) Color.WHITE else NAV_TEXT); typeface = navFont(on)
                    }
                    (v.findViewById<TextView>(R.id.tvNavIcon))?.background =
                        if (on) roundedRect(Color.parseColor(color), 10) else roundedRect(Color.argb(16, 255, 255, 255), 10)
                    v.findViewById<View>(R.id.activeIndicator)?.visibility = if (on) View.VISIBLE else View.GONE
                } else if (v is ViewGroup) {
                    walk(v)
                }
            }
        }
        walk(navItemsContainer)
    }

    /**
     * Subscribes to the center topic and the shared SOS topic. The push token and call channel are
     * set up outside the try, so they run even if the subscription fails.
     */
    private fun setupNotifications() {
        try {
            var topic = session.fcmTopic
            if (topic.isEmpty()) {
                // Without a stored topic, the first segment of the center code names it: "12/abc"
                // gives center_12, and an empty code gives center_all.
                val centerId = session.centerCode.split("/").firstOrNull()?.ifEmpty { "all" } ?: "all"
                topic = "center_$centerId"
            }
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
            FirebaseMessaging.getInstance().subscribeToTopic("sos_alerts")
        } catch (_: Exception) { }
        // تسجيل رمز الإشعارات + قناة المكالمات
        PushToken.register(applicationContext)
        CallAlerts.ensureChannel(this)
    }

    /**
     * Sends device details to the server in the background. The JSON is built on the main thread
     * and posted on the IO dispatcher, and any failure is ignored.
     */
    private fun registerDevice() {
        lifecycleScope.launch {
            try {
                val metrics = resources.displayMetrics
                val codeParts = session.centerCode.split("/")
                // Uses the second segment of the center code when one exists, so "12/abc" sends
                // "abc" and "12" sends "12"; setupNotifications uses the first segment instead.
                val centerId = if (codeParts.size > 1) codeParts[1] else session.centerCode
                val body = ApiClient.json(
                    "token"         to "YOUR_DEVICE_REGISTRATION_TOKEN",
                    "device_id"     to session.deviceId,
                    "center_id"     to centerId,
                    "username"      to (session.user?.username ?: ""),
                    "device_brand"  to Build.BRAND,
                    "device_model"  to Build.MODEL,
                    "android_ver"   to Build.VERSION.RELEASE,
                    "app_version"   to "4.7",
                    "screen_width"  to metrics.widthPixels,
                    "screen_height" to metrics.heightPixels,
                    "screen_dpi"    to metrics.densityDpi,
                    "android_id"    to Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                )
                // إرسال بيانات الجهاز للخادم
                withContext(Dispatchers.IO) { postDeviceInfo(body) }
            } catch (_: Exception) { }
        }
    }

    /**
     * Collects online status and acts only on changes. Going online hides the offline label and
     * runs a sync between two badge updates, and going offline shows the red badge.
     */
    private fun startSyncObserver() {
        lifecycleScope.launch {
            // Starts false, so an online first emission counts as a transition and triggers a
            // sync.
            var wasOnline = false
            NetworkMonitor.isOnline.collect { online ->
                if (online && !wasOnline) {
                    tvOffline.visibility = View.GONE
                    showSyncBadge(true)
                    SyncManager.sync(applicationContext)
                    // The done badge is shown once the sync call returns.
                    showSyncBadge(false)
                } else if (!online && wasOnline) {
                    showOfflineBadge()
                }
                wasOnline = online
            }
        }
        lifecycleScope.launch {
            // Separate one-off sync when the current value is already online as this starts.
            if (NetworkMonitor.isOnline.value) SyncManager.sync(applicationContext)
        }
    }

    /**
     * Shows the sync status badge and hides it 3000 ms after each call. It does nothing if the
     * layout has no tvSyncStatus.
     */
    private fun showSyncBadge(syncing: Boolean) {
        runOnUiThread {
            val badge = findViewById<TextView?>(R.id.tvSyncStatus) ?: return@runOnUiThread
            badge.visibility = View.VISIBLE
            badge.text = if (syncing) "↻ جاري المزامنة..." else "✅ تمت المزامنة"
            badge.setBackgroundColor(Color.parseColor(if (syncing) "#1D4ED8" else "#15803D"))
            badge.postDelayed({ badge.visibility = View.GONE }, 3000)
        }
    }

    /**
     * Unlike the sync badge, the offline badge posts no timed hide and stays until another badge
     * update replaces it.
     */
    private fun showOfflineBadge() {
        runOnUiThread {
            val badge = findViewById<TextView?>(R.id.tvSyncStatus) ?: return@runOnUiThread
            badge.visibility = View.VISIBLE
            badge.text = "⚠️ أنت أوف لاين"
            badge.setBackgroundColor(Color.parseColor("#B71C1C"))
        }
    }

    // فحص دوري لحالة النظام كل MONITOR_INTERVAL
    private fun startMonitoring() {
        // The runnable reposts itself after each run, so checks repeat every MONITOR_INTERVAL
        // until onDestroy clears the handler. Stamping lastCheckTime first keeps checkSystemStatus
        // from duplicating a check that has just started.
        val runnable = object : Runnable {
            override fun run() {
                lastCheckTime = System.currentTimeMillis()
                lifecycleScope.launch { doSystemCheck() }
                monitorHandler.postDelayed(this, MONITOR_INTERVAL)
            }
        }
        // The first periodic check runs 1 second after start.
        monitorHandler.postDelayed(runnable, 1000)
    }

    /**
     * Throttles manual checks: a call 3 seconds after the last one returns at once, and a call 6
     * seconds after it starts a new check.
     */
    private fun checkSystemStatus() {
        val now = System.currentTimeMillis()
        if (now - lastCheckTime < 5000) return
        lastCheckTime = now
        lifecycleScope.launch { doSystemCheck() }
    }

    /**
     * Runs three stages in order: server lockdown, then device block, then system messages. The
     * later stages run only when no lockdown screen was launched, and all errors are swallowed.
     */
    private suspend fun doSystemCheck() {
        try {
            val response = ApiClient.get().getLockdownStatus()
            val data = response.body()

            // A lockdown launches only once while the guard flag is set; onResume re-arms the
            // flag.
            if (data?.locked == true && !isLockdownShown) {
                isLockdownShown = true
                val reason = data.reason ?: ""
                // Classifies the reason by keyword lists, first match wins: a reason holding both
                // a financial and a security word is typed financial.
                val type = when {
                    listOf("مالي", "اشتراك", "دفع", "فاتورة").any { reason.contains(it) } -> "financial"
                    listOf("أمن", "اختراق", "مشبوه", "أمني").any { reason.contains(it) } -> "security"
                    listOf("تحديث", "صيانة", "تقني").any { reason.contains(it) } -> "maintenance"
                    else -> "general"
                }
                startActivity(Intent(this, com.mimetia.sos.ui.screens.LockdownActivity::class.java).apply {
                    putExtra("reason", reason)
                    putExtra("type", type)
                    // Clearing the task removes this activity and its back stack, so Back cannot
                    // return past the lockdown screen.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                return
            }

            // The device check runs on the IO dispatcher; a null result skips the block stage.
            val devResult = withContext(Dispatchers.IO) { deviceCheckResult() }
            if (devResult?.optBoolean("blocked") == true) {
                val reason = devResult.optString("reason", "تم حظر هذا الجهاز")
                // The session is cleared before the lockdown screen opens, so a blocked device has
                // to sign in again.
                session.logout()
                startActivity(Intent(this, com.mimetia.sos.ui.screens.LockdownActivity::class.java).apply {
                    putExtra("reason", reason)
                    putExtra("type", "security")
                    putExtra("device", true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                return
            }

            checkNewMessages()
        } catch (_: Exception) { }
    }

    /**
     * Dialog form of the lockdown with the same keyword classification but display titles. It
     * cannot be dismissed. Refresh clears the guard and calls checkSystemStatus, which still
     * applies its 5-second throttle.
     */
    private fun showLockdownScreen(reason: String) {
        isLockdownShown = true
        val type = when {
            listOf("مالي", "اشتراك", "دفع", "فاتورة").any { reason.contains(it) } -> "💳 انتهى الاشتراك"
            listOf("أمن", "اختراق", "مشبوه").any { reason.contains(it) } -> "🚨 إيقاف أمني"
            listOf("تحديث", "صيانة").any { reason.contains(it) } -> "🔧 صيانة"
            else -> "🔴 نظام موقوف"
        }
        AlertDialog.Builder(this)
            .setTitle(type)
            .setMessage("سبب الإيقاف:\n$reason\n\nيرجى التواصل مع الإدارة لحل المشكلة")
            .setCancelable(false)
            .setPositiveButton("🔄 تحديث") { _, _ ->
                isLockdownShown = false
                checkSystemStatus()
            }
            .setNegativeButton("🚪 خروج") { _, _ ->
                session.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .create().show()
    }

    /**
     * Dialog that cannot be dismissed; its only button clears the session and returns to login.
     */
    private fun showBlockedScreen(reason: String) {
        AlertDialog.Builder(this)
            .setTitle("🚫 تم حظر هذا الجهاز")
            .setMessage(reason)
            .setCancelable(false)
            .setPositiveButton("خروج") { _, _ ->
                session.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .show()
    }

    // ✅ يعرض أحدث رسالة نظام مرة واحدة فقط
    private suspend fun checkNewMessages() {
        try {
            val response = ApiClient.get().getMessages()
            val messages = response.body() ?: return
            if (messages.isEmpty()) return
            // نأخذ أول رسالة ونتجاهلها إن سبق عرضها
            val msg = messages.first()
            if (msg.id <= lastMsgId) return
            lastMsgId = msg.id
            // Builds the dialog on the UI thread; the message is marked read only when OK is
            // pressed.
            runOnUiThread {
                val icon = when (msg.type) {
                    "success"    -> "✅"
                    "danger"     -> "🚨"
                    "warning"    -> "⚠️"
                    else         -> "📢"
                }
                AlertDialog.Builder(this)
                    .setTitle("$icon ${msg.title}")
                    .setMessage(msg.body ?: "")
                    .setPositiveButton("حسناً") { _, _ ->
                        lifecycleScope.launch { markMessageRead(msg) }
                    }
                    .show()
            }
        } catch (_: Exception) { }
    }

    /** Marks the shown system message as read, so the server stops returning it. */
    private suspend fun markMessageRead(msg: SystemMessage) {
        try { ApiClient.get().dismissMessage(msg.id) } catch (_: Exception) { }
    }

    /** Short-timeout client for the raw calls below, which run on the IO dispatcher. */
    private val rawClient by lazy {
        OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    }

    /** Device block state from device/status, or null when the check fails. */
    private fun deviceCheckResult(): JSONObject? = try {
        val req = Request.Builder()
            .url("${session.baseUrl.trimEnd('/')}/api/mobile/device/status")
            .header("X-Auth-Token", session.token)
            .header("X-Device-ID", session.deviceId)
            .build()
        rawClient.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    } catch (_: Exception) { null }

    /** Posts the device details built by registerDevice; the reply is not read. */
    private fun postDeviceInfo(body: JsonObject) {
        val req = Request.Builder()
            .url("${session.baseUrl.trimEnd('/')}/api/mobile/device/info")
            .header("X-Auth-Token", session.token)
            .header("X-Device-ID", session.deviceId)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        rawClient.newCall(req).execute().close()
    }

    /** Raw text of static/app/version.json (no auth); "{}" when the server has none. */
    private fun loadUpdateInfo(ctx: Context): String {
        val req = Request.Builder()
            .url("${SessionManager(ctx).baseUrl.trimEnd('/')}/static/app/version.json").build()
        return rawClient.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() ?: "{}" else "{}" }
    }

    /**
     * Each open* method pushes a fragment onto the back stack and sets the title by hand. Back
     * pops the fragment and navigateTo clears the whole stack.
     */
    fun openPatientDetail(patientId: Int) {
        val frag = PatientDetailFragment.newInstance(patientId)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, frag)
            .addToBackStack(null).commit()
        tvTitle.text = "تفاصيل المريض"
    }

    // نموذج مريض جديد أو تعديل مريض
    fun openPatientForm(patient: Patient? = null) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, NewPatientFragment.newInstance(patient))
            .addToBackStack(null).commit()
        tvTitle.text = if (patient != null) "تعديل مريض" else "مريض جديد"
    }

    /**
     * Opens a new promissory form for the given patient.
     */
    fun openPromissoryForm(patientId: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, PromissoryFormFragment.newInstance(patientId))
            .addToBackStack(null).commit()
        tvTitle.text = "كمبيالة جديدة"
    }

    /**
     * Shows one invoice in full.
     */
    fun openInvoiceDetail(invoiceId: Int) {
        val frag = InvoiceDetailFragment.newInstance(invoiceId)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, frag)
            .addToBackStack(null).commit()
        tvTitle.text = "الفاتورة"
    }

    // فتح صفحة ويب داخل التطبيق (تُضاف لسجل الرجوع)
    fun openWebPage(path: String, title: String, donePath: String? = null, thenInvoiceId: Int = 0) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer,
                WebPageFragment.newInstance(path, title, donePath, thenInvoiceId))
            .addToBackStack(null).commit()
        tvTitle.text = title
    }

    /**
     * Shows the accounting of one patient.
     */
    fun openAccounting(patientId: Int) {
        val frag = AccountingFragment.newInstance(patientId)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, frag)
            .addToBackStack(null).commit()
        tvTitle.text = "حساب المريض"
    }

    // بطاقة الموظف كصفحة ويب داخل التطبيق
    fun openEmployeeCard(employeeId: Int) {
        openWebPage("/employees/$employeeId/card", "🪪 بطاقة الموظف")
    }

    /**
     * An id of 0 opens an empty form; any positive id edits that employee, and the title follows
     * the same test.
     */
    fun openEmployeeForm(employeeId: Int = 0) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, EmployeeFormFragment.newInstance(employeeId))
            .addToBackStack(null).commit()
        tvTitle.text = if (employeeId > 0) "تعديل موظف" else "موظف جديد"
    }

    /**
     * Same id rule as the employee form: 0 means a new vehicle.
     */
    fun openVehicleForm(vehicleId: Int = 0) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, VehicleFormFragment.newInstance(vehicleId))
            .addToBackStack(null).commit()
        tvTitle.text = if (vehicleId > 0) "تعديل سيارة" else "سيارة جديدة"
    }

    /**
     * Same id rule: 0 means a new user.
     */
    fun openUserForm(userId: Int = 0) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, UserFormFragment.newInstance(userId))
            .addToBackStack(null).commit()
        tvTitle.text = if (userId > 0) "تعديل مستخدم" else "مستخدم جديد"
    }

    /**
     * Opens an empty checklist form.
     */
    fun openChecklistForm() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, ChecklistFormFragment())
            .addToBackStack(null).commit()
        tvTitle.text = "كشف جديد"
    }

    /**
     * Shows one checklist entry by id.
     */
    fun openChecklistDetail(itemId: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, ChecklistDetailFragment.newInstance(itemId))
            .addToBackStack(null).commit()
        tvTitle.text = "Check List"
    }

    /**
     * Shows one promissory note by id.
     */
    fun openPromissoryDetail(pId: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, PromissoryDetailFragment.newInstance(pId))
            .addToBackStack(null).commit()
        tvTitle.text = "الكمبيالة"
    }

    /**
     * Opens an empty bridge form.
     */
    fun openBridgeForm() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, BridgeFormFragment())
            .addToBackStack(null).commit()
        tvTitle.text = "نموذج جسر جديد"
    }

    /**
     * Shows one patient profile card by id.
     */
    fun openProfileDetail(itemId: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, ProfileDetailFragment.newInstance(itemId))
            .addToBackStack(null).commit()
        tvTitle.text = "بطاقة المريض"
    }

    /**
     * Set by lockForProfile and cleared only by onProfileCompleted. buildNavItems and navigateTo
     * read it to restrict what the user can reach.
     */
    private var profileLocked = false

    // تفحص بطاقة الموظف عند فتح الجلسة — إن كانت ناقصة يُقفَل حتى تُكمَّل (إلزامي)
    private fun checkProfileCard() {
        lifecycleScope.launch {
            try {
                val resp = ApiClient.get().getProfileCard()
                val body = resp.body() ?: return@launch
                // نقفل عند complete = false
                if (body.get("complete")?.let { !it.asBoolean } == true) lockForProfile()
                else if (profileLocked) onProfileCompleted()   // ✅ اكتملت البطاقة → فك القفل
            } catch (_: Exception) { }
        }
    }

    // صفحة إلزامية: قفل كل الصفحات حتى إكمال بطاقة الموظف (+ تقليص الدرج)
    fun lockForProfile() {
        // Rebuilds the drawer and shows the toast only on the first lock, so repeated server
        // callbacks do not flicker or repeat the message.
        val wasLocked = profileLocked
        profileLocked = true
        if (!wasLocked) buildNavItems()   // يُبقي «ملفي الشخصي» و«التحديثات» و«جاهزية الطوارئ» فقط
        if (currentScreen != Screen.MY_PROFILE) {
            // Moves to the profile screen unless it is already showing.
            navigateTo(Screen.MY_PROFILE)
            if (!wasLocked) Toast.makeText(this, "🔒 حسابك موقوف حتى تُكمل بطاقة الموظف والصورة الشخصية", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clears the lock, restores the full drawer and leaves the profile screen for the usual start
     * screen of the current mode.
     */
    fun onProfileCompleted() {
        profileLocked = false
        buildNavItems()
        // في «وضع منتهي» نعود لصفحة مريض جديد
        navigateTo(if (expiredMode) Screen.NEW_PATIENT else Screen.DASHBOARD)
    }

    fun navigateTo(target: Screen) {
        // While locked, any target other than the three allowed screens becomes MY_PROFILE. If the
        // profile is already showing, only the toast appears and nothing is rebuilt.
        val screen = if (profileLocked && target != Screen.MY_PROFILE
            && target != Screen.UPDATES && target != Screen.ALERT_SETUP) {   // ✅ جاهزية الطوارئ مستثناة من القفل
            Toast.makeText(this, "🔒 أكمل بطاقة الموظف أولًا ليُفعَّل حسابك", Toast.LENGTH_SHORT).show()
            if (currentScreen == Screen.MY_PROFILE) return
            Screen.MY_PROFILE
        } else target

        // دائماً نُحدّث الحالة الحالية حتى لو نفس الشاشة (لإعادة رسم الفراجمنت)
        currentScreen = screen

        // إبراز الزر المختار في القائمة + تحديث العنوان
        highlightNav(screen)
        // The title is taken from the first nav item for the screen, with the dashboard label as
        // fallback.
        tvTitle.text = navItems.find { it.screen == screen }?.label ?: "لوحة التحكم"

        // إزالة كل الـ backstack عند التنقل من القائمة
        repeat(supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStackImmediate()
        }

        // The when is used as an expression over the Screen enum, so every Screen value needs a
        // branch here or the code will not compile.
        val fragment = when (screen) {
            Screen.DASHBOARD      -> DashboardFragment()
            Screen.NEW_PATIENT    -> NewPatientFragment()
            Screen.PATIENTS       -> PatientsFragment()
            Screen.PROFILES       -> ProfilesFragment()
            Screen.INVOICES       -> InvoicesFragment()
            Screen.PROMISSORIES   -> PromissoriesFragment()
            Screen.BRIDGE         -> BridgeFragment()
            Screen.ACCOUNTING     -> AccountingHubFragment()
            Screen.PRICING        -> PricingFragment()
            Screen.INSURANCE      -> InsuranceFragment()
            Screen.CHECKLIST      -> ChecklistFragment()
            Screen.EMPLOYEES      -> EmployeesFragment()
            Screen.VEHICLES       -> VehiclesFragment()
            Screen.USERS          -> UsersFragment()
            Screen.EXPENSES       -> ExpensesFragment()
            Screen.MEMOS          -> MemosFragment()
            Screen.MY_CARD        -> MyCardFragment()
            Screen.MY_PROFILE     -> MyProfileFragment()
            Screen.UPDATES        -> UpdatesFragment()
            Screen.SETTINGS       -> SettingsFragment()
            Screen.SECURITY       -> SecurityFragment()
            Screen.ALERT_SETUP    -> AlertSetupFragment()
        }
        // The root screen replaces the container without a back-stack entry, so Back is decided by
        // the back handler rules instead.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment).commit()
    }

    /**
     * Public switch that lets screens show or hide the offline label, which the sync observer also
     * hides when the device comes back online.
     */
    fun setOffline(offline: Boolean) {
        tvOffline.visibility = if (offline) View.VISIBLE else View.GONE
    }
}
