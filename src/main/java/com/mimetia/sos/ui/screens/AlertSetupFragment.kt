/*
 * Builds a scrolling setup page that shows a status tag for each permission or setting the alert
 * chain depends on. Each tag is computed from SosAlerts, DutyService and the device build, and
 * each missing item gets a button that requests it or opens the matching system settings screen.
 * onCreateView creates only an empty vertical container, and draw() clears and rebuilds all of its
 * content. draw() runs on every onResume, after each permission result, and after tone, volume or
 * duty changes, so the tags always reflect the current state. The askedLoc, askedNotif and
 * askedMic flags combine with shouldShowRequestPermissionRationale to choose between a runtime
 * prompt and the settings page. Leaving the page stops any tone preview.
 */
package com.mimetia.sos.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.mimetia.sos.services.DutyService
import com.mimetia.sos.utils.LocationReporter
import com.mimetia.sos.utils.SosAlerts
import com.mimetia.sos.utils.Tr
import java.util.Locale

/**
 * "ALERT SETUP" — the permission-onboarding page.
 *
 * Lists every permission the emergency alert chain needs:
 *
 *   location (precise, "while using") → notifications → microphone (call
 *   button) → duty mode → full-screen alerts → display over other apps →
 *   OEM lock-screen steps → battery → Do-Not-Disturb
 *
 * Every tag is live, computed from the real permission state at draw time,
 * and each missing item gets a button that asks for it or opens its settings.
 * Below them sit the alarm tone picker and a test alert.
 */
class AlertSetupFragment : Fragment() {

    /**
     * Assigned in onCreateView and used by draw() and row(); neither lateinit field may be read
     * before onCreateView has run.
     */
    private lateinit var ui: FleetUi
    /**
     * The one container that draw() empties and refills; cards are appended in the order draw()
     * creates them.
     */
    private lateinit var box: LinearLayout

    /**
     * Creates only the empty scroll container; its content is filled in by the draw() call from
     * onResume, which runs after the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext(); ui = FleetUi(ctx)
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = Tr.dir
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(40))
        }
        return ScrollView(ctx).apply { setBackgroundColor(ui.bg); addView(box) }
    }

    /**
     * Redrawing on every resume is what picks up permissions the user changed in a system settings
     * screen opened from this page, since returning from those screens arrives here and not
     * through a permission callback.
     */
    override fun onResume() { super.onResume(); draw() }
    /**
     * Stops any tone started by a ▶ button or a tone tap, so it does not keep playing after the
     * page is hidden.
     */
    override fun onPause() { SosAlerts.stopPreview(); super.onPause() }

    /**
     * Each flag is set on the first runtime request for its permission. Together with a false
     * rationale it means the system no longer shows the dialog, so the next tap goes to settings
     * instead. The flags belong to this fragment instance and start false again whenever it is
     * recreated.
     */
    private var askedLoc = false
    private var askedNotif = false
    private var askedMic = false
    /**
     * Request codes; only REQ_LOC gets special handling in onRequestPermissionsResult, and the
     * other two lead only to a redraw.
     */
    private val REQ_LOC = 3101
    private val REQ_NOTIF = 3102
    private val REQ_MIC = 3103

    /**
     * Rebuilds the whole page from the current state, so it can be called repeatedly without
     * leaving stale views. The isAdded check returns early when a delayed redraw or a permission
     * result arrives after the fragment has detached, where requireContext would throw.
     */
    internal fun draw() {
        if (!isAdded) return
        val ctx = requireContext(); box.removeAllViews()

        // ── hero
        box.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(Color.parseColor("#DC2626"), 18)
            setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14))
            addView(ui.tv(Tr.t("🚨 جاهزية الطوارئ"), 20f, Color.WHITE, true))
            addView(ui.tv(Tr.t(
                "فعّل ما يلي مرة واحدة: ليصلك نداء الطوارئ فورًا بنغمة عالية حتى والشاشة مقفلة، ويُرسل موقعك الدقيق تلقائيًا عند ضغط زر الطوارئ."
            ), 13f, Color.parseColor("#FEE2E2"), true))
            addView(ui.tv(Tr.t("💡 مهم: عند السؤال اختر «أثناء استخدام التطبيق» أو «السماح» — وليس «هذه المرة فقط»، لأن أندرويد يسحبها عند إغلاق التطبيق فيطلبها كل مرة."), 12.5f, Color.WHITE, true
            ).also { it.setPadding(0, ui.dp(8), 0, 0) })
        })

        // ── 1) precise location
        val precise = SosAlerts.hasPrecise(ctx)
        // Three-way status: precise wins, any other location grant (for example, coarse only)
        // shows the amber approximate tag, and no grant shows red. The button disappears only once
        // precise location is granted.
        val anyLoc = SosAlerts.hasAnyLocation(ctx)
        row("📍", Tr.t("الموقع الدقيق (GPS)"),
            Tr.t("يُرفق موقعك تلقائيًا مع نداء الطوارئ — اختر «دقيق» و«أثناء استخدام التطبيق»"),
            when {
                precise -> Triple(Tr.t("✓ دقيق"), "#15803D", "#DCFCE7")
                anyLoc -> Triple(Tr.t("تقريبي فقط"), "#B45309", "#FEF3C7")
                else -> Triple(Tr.t("غير مسموح"), "#DC2626", "#FEE2E2")
            },
            if (precise) null else Tr.t(if (anyLoc) "تفعيل الدقة العالية" else "السماح بالموقع") to { askLocation() })

        // ── 2) notifications + alarm channel
        val nok = SosAlerts.notificationsOk(ctx) && SosAlerts.channelEnabled(ctx)
        // The app-level notification permission and the alarm channel must both be enabled, so a
        // channel the user muted still counts as not ready.
        row("🔔", Tr.t("إشعارات الطوارئ"),
            Tr.t("لتصلك النداءات حتى والتطبيق مغلق"),
            if (nok) Triple(Tr.t("✓ مفعّلة"), "#15803D", "#DCFCE7")
            else Triple(Tr.t("غير مفعّلة"), "#DC2626", "#FEE2E2"),
            if (nok) null else Tr.t("تفعيل الإشعارات") to { askNotifications() })

        // ── 3) microphone (call button)
        val mok = SosAlerts.micOk(ctx)
        row("🎙", Tr.t("الميكروفون (مكالمات الطاقم)"),
            Tr.t("مطلوب: عند قبول نداء تُفتح مكالمة مع المُرسل عبر الإنترنت من داخل التطبيق"),
            if (mok) Triple(Tr.t("✓ مسموح"), "#15803D", "#DCFCE7")
            else Triple(Tr.t("غير مسموح"), "#DC2626", "#FEE2E2"),
            if (mok) null else Tr.t("السماح بالميكروفون") to {
                // The first tap always prompts. On later taps, a false rationale means the dialog
                // will no longer appear, so the user is sent to the app settings instead of
                // getting a tap that does nothing.
                if (askedMic && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    toast(Tr.t("فعّل «الميكروفون» من إعدادات التطبيق")); appSettings()
                } else {
                    askedMic = true
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
                }
            })

        // ── 3b) duty mode — toggles the duty service; if it can't start,
        // location permission is asked for first
        val onDuty = DutyService.isOn(ctx)
        // Unlike the other rows, this button is always shown and acts as a toggle. It requests the
        // opposite of the duty state read when the page was drawn.
        row("🚑", Tr.t("وضع المناوبة"),
            Tr.t("أثناء الدوام: يُرسل موقعك كل دقيقة حتى والتطبيق مغلق، فيصلك النداء أولًا إن كنت الأقرب"),
            if (onDuty) Triple(Tr.t("● مناوب"), "#B91C1C", "#FEE2E2")
            else Triple(Tr.t("غير مناوب"), "#64748B", "#F1F5F9"),
            Tr.t(if (onDuty) "إنهاء المناوبة" else "بدء المناوبة") to {
                // A false result means the service did not start, and the code handles that by
                // asking for location.
                val started = DutyService.set(ctx.applicationContext, !onDuty)
                when {
                    !started -> { toast(Tr.t("اسمح بالموقع أولًا")); askLocation() }
                    // onDuty holds the state from before the toggle, so true here means duty has
                    // just been ended.
                    onDuty -> toast(Tr.t("تم إنهاء المناوبة"))
                    else -> toast(Tr.t("✓ أنت الآن في وضع المناوبة"))
                }
                // Redraws after a short delay so the tag and button are built from a fresh
                // DutyService.isOn; if the view is already gone, nothing is posted.
                view?.postDelayed({ draw() }, 300)
            })

        // ── 4) full-screen intents (Android 14+) — lets the call screen show
        // over the lock screen
        if (Build.VERSION.SDK_INT >= 34) {
            // This row is shown only on API 34 and above; older devices never see it.
            val fok = SosAlerts.fullScreenOk(ctx)
            row("📱", Tr.t("الظهور فوق شاشة القفل"),
                Tr.t("مطلوب: تظهر شاشة النداء والمكالمة الواردة («رد» / «رفض») مباشرة والهاتف مقفل"),
                if (fok) Triple(Tr.t("✓ مسموح"), "#15803D", "#DCFCE7")
                else Triple(Tr.t("غير مسموح"), "#B45309", "#FEF3C7"),
                if (fok) null else Tr.t("السماح") to {
                    // The settings action is given as a literal string; if no activity handles it,
                    // settings() falls back to the general settings screen.
                    settings(Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:${ctx.packageName}")))
                })
        }

        // ── 4b) display over other apps — a fallback that lets the app open the
        // call screen by itself while the phone is locked
        if (Build.VERSION.SDK_INT >= 23) {
            // Shown only from API 23 on; the tag is amber rather than red when the permission is
            // missing.
            val ook = SosAlerts.overlayOk(ctx)
            row("🪟", Tr.t("الظهور فوق التطبيقات (ثابت)"),
                Tr.t("احتياطي مهم: يفتح شاشة النداء والمكالمة بنفسه والهاتف مقفل — يبقى مفعّلًا حتى بعد تحديث التطبيق"),
                if (ook) Triple(Tr.t("✓ مسموح"), "#15803D", "#DCFCE7")
                else Triple(Tr.t("غير مسموح"), "#B45309", "#FEF3C7"),
                if (ook) null else Tr.t("السماح") to {
                    settings(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
                })
        }

        // ── 5) OEM-only display steps (Xiaomi / Oppo / Huawei / OnePlus …)
        val maker = Build.MANUFACTURER.lowercase(Locale.ROOT)
        // Matches substrings of the lowercased manufacturer, so "Xiaomi" and "HUAWEI" both hit.
        // The code has no way to check these settings, so the tag is fixed at manual and the
        // button is always shown.
        if (listOf("xiaomi", "redmi", "poco", "oppo", "realme", "vivo", "huawei", "honor", "oneplus")
                .any { maker.contains(it) }) {
            row("🔓", Tr.t("شاشة القفل والنوافذ المنبثقة"),
                Tr.t(
                    "في هاتفك (${Build.MANUFACTURER}) فعّل يدويًا من «أذونات أخرى»: «العرض على شاشة القفل» و«عرض النوافذ المنبثقة أثناء العمل في الخلفية» و«التشغيل التلقائي» — حتى تظهر شاشة المكالمة والنداء والهاتف مقفل"),
                Triple(Tr.t("يدوي"), "#B45309", "#FEF3C7"),
                Tr.t("فتح إعدادات التطبيق") to { appSettings() })
        }

        // ── 6) battery — exempt from power-saving delays
        if (Build.VERSION.SDK_INT >= 23) {
            // The tag is amber when the app is not exempt, and the button opens the exemption
            // request through askBattery.
            val bok = SosAlerts.batteryOk(ctx)
            row("🔋", Tr.t("عدم تأخير الإشعارات"),
                Tr.t("استثناء التطبيق من توفير البطارية حتى لا يتأخر وصول النداء"),
                if (bok) Triple(Tr.t("✓ مستثنى"), "#15803D", "#DCFCE7")
                else Triple(Tr.t("قد يتأخر"), "#B45309", "#FEF3C7"),
                if (bok) null else Tr.t("استثناء التطبيق") to { askBattery() })
        }

        // ── 7) Do-Not-Disturb override (optional)
        if (Build.VERSION.SDK_INT >= 23) {
            // The grey optional tag replaces red here, so a missing DND grant does not look like a
            // failure.
            val dok = SosAlerts.dndOk(ctx)
            row("🌙", Tr.t("الرنين في وضع «عدم الإزعاج»"),
                Tr.t("اختياري — يسمح لنداء الطوارئ بالرنين حتى في الوضع الصامت"),
                if (dok) Triple(Tr.t("✓ مسموح"), "#15803D", "#DCFCE7")
                else Triple(Tr.t("اختياري"), "#64748B", "#F1F5F9"),
                if (dok) null else Tr.t("السماح") to {
                    settings(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                })
        }

        // ── alarm tone selector + one-tap verification
        val card = ui.card().apply {
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        }
        card.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ui.tv("🔊", 20f).apply { gravity = Gravity.CENTER; background = ui.rounded(ui.bg, 12) },
                ui.lp(ui.dp(42), ui.dp(42)).apply { marginEnd = ui.dp(10) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.tv(Tr.t("نغمة نداء الطوارئ"), 15.5f, ui.ink, true))
                addView(ui.tv(Tr.t("تعمل على صوت المنبّه وتتكرر حتى تستجيب"), 12f, ui.t2, true))
            }, ui.lp(0, -2, 1f))
        })
        // Each entry in TONES is compared with the saved tone by key to decide which row is marked
        // as selected.
        val selected = SosAlerts.tone(ctx)
        SosAlerts.TONES.forEach { t ->
            val sel = t.key == selected.key
            card.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = ui.rounded(
                    if (sel) Color.parseColor("#FEF2F2") else Color.WHITE, 12,
                    Color.parseColor(if (sel) "#DC2626" else "#E2E8F0")
                )
                setPadding(ui.dp(12), 0, ui.dp(6), 0)
                addView(ui.tv((if (sel) "◉  " else "○  ") + t.name, 15f,
                    Color.parseColor(if (sel) "#B91C1C" else "#334155"), true), ui.lp(0, -2, 1f))
                addView(ui.tv("▶", 15f, ui.pri, true).apply {
                    gravity = Gravity.CENTER; background = ui.rounded(Color.WHITE, 10, ui.line)
                    // Plays the tone only; the saved choice stays unchanged.
                    setOnClickListener { SosAlerts.preview(ctx, t) }
                }, ui.lp(ui.dp(44), ui.dp(38)))
                // Saves the tone, plays it and redraws, so the selection marker and highlight move
                // to this row.
                setOnClickListener { SosAlerts.setTone(ctx, t.key); SosAlerts.preview(ctx, t); draw() }
            }, ui.lp(-1, ui.dp(52)).apply { topMargin = ui.dp(8) })
        }
        // alarm volume — show the level and offer to raise it to the maximum
        val pct = SosAlerts.alarmVolumePct(ctx)
        // pct is treated as a percentage. Below 70 the label takes the warning colour, and the
        // raise button appears for anything under 100. For example, 85 shows the ok colour with
        // the button, 40 shows the warning colour with it, and 100 shows no button.
        card.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ui.dp(10), 0, 0)
            addView(ui.tv(
                Tr.t("صوت المنبّه في الجهاز: ${pct}%"),
                13f, if (pct < 70) ui.warn else ui.ok, true
            ), ui.lp(0, -2, 1f))
            if (pct < 100) {
                addView(ui.tv(Tr.t("رفع لأعلى مستوى"), 13f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; background = ui.rounded(ui.warn, 10)
                    setPadding(ui.dp(12), 0, ui.dp(12), 0)
                    // Raises the alarm volume and redraws, so the percentage, its colour and the
                    // button are rebuilt from the new level.
                    setOnClickListener { SosAlerts.maxAlarmVolume(ctx); draw() }
                }, ui.lp(-2, ui.dp(36)))
            }
        })
        // Runs testAlert, which refuses while notifications are off and otherwise fires the alert
        // after a delay.
        card.addView(ui.tv(Tr.t("▶  تجربة تنبيه كامل (إشعار حقيقي على هذا الجهاز)"), 14f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; background = ui.rounded(ui.side, 12)
            setOnClickListener { testAlert() }
        }, ui.lp(-1, ui.dp(50)).apply { topMargin = ui.dp(12) })
        box.addView(card)

        // ── done
        val all = SosAlerts.essentialsOk(ctx)
        // essentialsOk drives both the label and the action. When it is true, the tap also records
        // setup as done; otherwise it only leaves for the dashboard without marking anything.
        box.addView(ui.tv(Tr.t(if (all) "✓  تم — جاهز للطوارئ" else "متابعة لاحقًا"), 16f,
            if (all) Color.WHITE else ui.t2, true).apply {
            gravity = Gravity.CENTER
            background = if (all) ui.rounded(ui.ok, 14) else ui.rounded(Color.WHITE, 14, ui.line)
            setOnClickListener {
                // Stops any playing preview before navigating, and navigates only when the host is
                // a MainActivity.
                SosAlerts.stopPreview(); if (all) SosAlerts.setSetupDone(ctx)
                (activity as? MainActivity)?.navigateTo(Screen.DASHBOARD)
            }
        }, ui.lp(-1, ui.dp(54)).apply { topMargin = ui.dp(14) })
    }

    /**
     * Appends one card holding the icon, the title, the subtitle, and a tag built from st's label
     * and two colour strings. When btn is non-null, a full-width button runs btn's lambda. Passing
     * null is how a row hides its action once its requirement is met.
     */
    private fun row(ic: String, title: String, sub: String,
                    st: Triple<String, String, String>, btn: Pair<String, () -> Unit>?) {
        val ctx = requireContext()
        box.addView(ui.card().apply {
            layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) }
        }.also { c ->
            c.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(ui.tv(ic, 20f).apply { gravity = Gravity.CENTER; background = ui.rounded(ui.bg, 12) },
                    ui.lp(ui.dp(42), ui.dp(42)).apply { marginEnd = ui.dp(10) })
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.tv(title, 15.5f, ui.ink, true))
                    addView(ui.tv(sub, 12f, ui.t2, true))
                }, ui.lp(0, -2, 1f))
                addView(ui.tag(st.first, st.second, st.third))
            })
            if (btn != null) c.addView(ui.tv(btn.first, 14.5f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = ui.rounded(ui.pri, 12)
                setOnClickListener { btn.second() }
            }, ui.lp(-1, ui.dp(46)).apply { topMargin = ui.dp(10) })
        })
    }

    /**
     * Opens this app's own details page in system settings; used whenever a runtime prompt will no
     * longer appear.
     */
    private fun appSettings() = settings(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${requireContext().packageName}"))
    )

    /**
     * Starts the intent. If that throws, for example because no activity handles the action on
     * this device, it opens the general Settings screen instead, and if even that fails, it does
     * nothing.
     */
    private fun settings(i: Intent) {
        try { startActivity(i) } catch (e: Exception) {
            try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (e: Exception) {}
        }
    }

    /** Asks for precise + approximate location; once Android stops showing
     *  the prompt (`shouldShowRequestPermissionRationale` is false after a
     *  request), sends her to the app settings instead. */
    internal fun askLocation() {
        // Only the fine-location rationale is checked, because precise location is the goal; once
        // the prompt is exhausted, the user is told which setting to enable.
        if (askedLoc && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            toast(Tr.t("فعّل «الموقع ← دقيق» من إعدادات التطبيق")); appSettings(); return
        }
        askedLoc = true
        // Both permissions are requested together. The user can still grant only approximate
        // location, which draw then shows with the approximate tag.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                   Manifest.permission.ACCESS_COARSE_LOCATION), REQ_LOC)
    }

    private fun askNotifications() {
        val ctx = requireContext()
        // Below API 33 there is no runtime notification permission, so the code goes straight to
        // the settings screens.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // once Android stops re-prompting the rationale is false — drop
            // straight to settings instead of a dead tap
            if (!askedNotif || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                askedNotif = true
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
                return
            }
        }
        // notifications allowed → open the alarm channel's settings,
        // otherwise the app's notification settings
        if (Build.VERSION.SDK_INT >= 26) {
            // When notifications are allowed, the likely problem is the alarm channel, so its page
            // opens, using the id returned by ensureChannel; otherwise the app-wide notification
            // page opens. Before API 26, the app details page is opened instead.
            settings(if (SosAlerts.notificationsOk(ctx))
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, SosAlerts.ensureChannel(ctx))
            else Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
        } else appSettings()
    }

    /** Opens the system dialog that exempts the app from battery optimisation. */
    private fun askBattery() {
        // The exemption request action is not used below API 23, and draw only shows this row from
        // 23 on.
        if (Build.VERSION.SDK_INT < 23) return
        settings(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${requireContext().packageName}")))
    }

    /**
     * Called for all three request codes; every result redraws, and a location result can also
     * start reporting.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(code: Int, p: Array<out String>, g: IntArray) {
        // Checks the actual permission state rather than the grant array, so a coarse-only grant
        // also starts LocationReporter.
        if (code == REQ_LOC && SosAlerts.hasAnyLocation(requireContext())) {
            // location is now allowed — start reporting it
            LocationReporter.start(requireContext().applicationContext)
        }
        draw()
    }

    /** Shows a real test alert on this device after 3 seconds. */
    private fun testAlert() {
        val ctx = requireContext()
        // Without notifications the test could not show, so the user is told to enable them and
        // nothing is scheduled.
        if (!SosAlerts.notificationsOk(ctx)) { toast(Tr.t("فعّل الإشعارات أولًا")); return }
        toast(Tr.t("سيصل التنبيه التجريبي خلال 3 ثوانٍ — يمكنك قفل الشاشة للتجربة"))
        // delay so she can lock the phone first
        view?.postDelayed({
            // Uses the application context, since the fragment may have detached during the
            // 3-second wait. If the view is null when tapped, nothing is posted. The map marks
            // this as a test alert with id "0".
            SosAlerts.showAlert(ctx.applicationContext, mapOf(
                "alert_id" to "0", "test" to "1",
                "title" to Tr.t("🔔 تنبيه تجريبي"),
                "body" to Tr.t("هكذا سيصلك نداء الطوارئ — اضغط لفتحه"),
                "sender_name" to Tr.t("تجربة النغمة"),
                "note" to Tr.t("هذا تنبيه تجريبي لم يُرسل لأحد"),
            ))
        }, 3000)
    }

    /**
     * Does nothing while detached, which keeps toasts from delayed or permission callbacks from
     * throwing.
     */
    internal fun toast(t: String) { if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_LONG).show() }
}
