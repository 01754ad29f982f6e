/*
 * Shows an incoming emergency alert full screen, over the lock screen, built from the "data"
 * bundle of the launching intent. render rebuilds the whole view tree from that bundle and from
 * the accept state (acceptedByMe, takenBy). Every change ends in another render call: a server
 * reply to accept, a broadcast that a colleague took the alert, or a new intent. The accept,
 * navigate, respond and mute buttons all call silence first to stop the alert sound. Server calls
 * go through ApiClient or FleetApi in lifecycleScope, and are made only for non-test alerts from
 * the center of the stored session.
 */
package com.mimetia.sos.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.mimetia.sos.utils.SosAlerts
import com.mimetia.sos.utils.Tr
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * شاشة استقبال النداء: تظهر فوق شاشة القفل مع أزرار القبول والملاحة والاستجابة وإيقاف الصوت.
 */
class SosAlertActivity : AppCompatActivity() {
    /**
     * Replaced on every render from the intent's "data" bundle. extra returns "" for missing keys,
     * so later checks test for blank rather than null.
     */
    private var extras: Bundle = Bundle()
    private fun extra(k: String) = extras.getString(k) ?: ""
    private lateinit var ui: FleetUi
    /**
     * Limits ackSeen to one seen report per intent. onNewIntent clears it.
     */
    private var acked = false
    // حالة القبول.
    private var takenBy: String? = null   // من قبل النداء ("" إن لم يُعرف)، أو null إن لم يُقبل بعد
    /**
     * Set only after the server confirms this device's accept. It outranks takenBy in render's
     * banner choice and stops the taken broadcast from overriding it.
     */
    private var acceptedByMe = false
    /**
     * Acts only when the broadcast's alert_id matches the shown alert and this device has not
     * accepted. It records the taker (empty when unnamed), stops the sound and redraws, which
     * removes the accept button.
     */
    private val takenRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.getStringExtra("alert_id") == extra("alert_id") && !acceptedByMe) {
                takenBy = i.getStringExtra("by") ?: ""; silence(); render(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older versions get the
        // equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.parseColor("#B91C1C")
        ui = FleetUi(this)
        // تهيئة الاتصال بالخادم إن وُجدت جلسة محفوظة.
        val sess = com.mimetia.sos.utils.SessionManager(this)
        // The client is initialised only when the saved session has both a token and a base URL.
        if (sess.token.isNotEmpty() && sess.baseUrl.isNotEmpty())
            com.mimetia.sos.data.api.ApiClient.init(sess.baseUrl, sess.token, sess.deviceId)
        // Registered as not exported, so only this app's broadcasts reach takenRx. onDestroy
        // unregisters it and ignores any error from that call.
        ContextCompat.registerReceiver(this, takenRx, IntentFilter(SosAlerts.ACTION_TAKEN),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        render(intent)
    }

    override fun onDestroy() {
        try { unregisterReceiver(takenRx) } catch (e: Exception) {}
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new alert arriving while this screen is shown resets all accept state. It then starts
        // as not accepted and gets its own seen report.
        takenBy = null; acceptedByMe = false; acked = false; render(intent)
    }

    /** هل النداء من المركز المتصل به حالياً. */
    private fun sameCenter(): Boolean {
        // Trims slashes from the alert's domain and matches it against the stored base URL as
        // whole path segments, so "center/1" matches ".../center/1" but not ".../center/101". A
        // blank domain never matches, which disables accept, the seen report and the server
        // dismiss.
        val d = extra("domain").trim('/')
        val base = com.mimetia.sos.utils.SessionManager(this).baseUrl.trimEnd('/')
        return d.isNotBlank() && "$base/".contains("/$d/")
    }

    fun render(intent: Intent) {
        extras = intent.getBundleExtra("data") ?: Bundle()
        // تعبئة الحالة إن كان النداء قد قُبل مسبقاً.
        if (takenBy == null && !acceptedByMe && com.mimetia.sos.utils.SosAlerts
                .isTaken(this, extra("alert_id"), extra("domain"))) takenBy = ""

        val isTest = extra("test") == "1"

        // الصفحة: رأس ثابت ثم محتوى قابل للتمرير.
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = Tr.dir; setBackgroundColor(Color.parseColor("#FEF2F2"))
        }

        // ═══ رأس كبير لاستقبال المهمة بوضوح ═══
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#DC2626"))
            setPadding(ui.dp(18), ui.dp(26), ui.dp(18), ui.dp(22))
        }
        head.addView(ui.tv("🚨", 44f).also { it.gravity = Gravity.CENTER })
        head.addView(ui.tv(Tr.t(if (isTest) "تنبيه تجريبي" else "نداء طوارئ"), 26f,
            Color.WHITE, true).also { it.gravity = Gravity.CENTER })
        if (extra("center").isNotBlank()) head.addView(
            ui.tv(extra("center"), 15f, Color.parseColor("#FECACA"), true)
                .also { it.gravity = Gravity.CENTER })
        if (extra("time").isNotBlank()) head.addView(
            ui.tv(Tr.t("الساعة ${extra("time")}"), 13f, Color.parseColor("#FECACA"), true)
                .also { it.gravity = Gravity.CENTER })
        page.addView(head)

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(24))
        }

        // ═══ كرت بيانات المرسل ═══
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.rounded(Color.WHITE, 16, Color.parseColor("#FECACA"))
            setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
        }
        val who = extra("sender_name").ifBlank { Tr.t("مجهول") }
        card.addView(ui.tv("👤 $who", 19f, ui.ink, true))
        listOf(extra("job")).filter { it.isNotBlank() }
            .joinToString("  •  ").let { if (it.isNotBlank()) card.addView(ui.tv(it, 13.5f, ui.t2, true)) }
        // With a map link, any note follows the attached-location label. Without one, the text
        // falls back from note to location, then to an unknown-location text.
        val loc = if (extra("map_url").isNotBlank())
            Tr.t("📍 الموقع مرفق") + (if (extra("note").isNotBlank()) " — ${extra("note")}" else "")
        else "📍 " + extra("note").ifBlank { extra("location").ifBlank { Tr.t("الموقع غير محدد") } }
        card.addView(ui.tv(loc, 15f, Color.parseColor("#334155"), true).also {
            it.setPadding(0, ui.dp(8), 0, 0)
        })
        body.addView(card, ui.lp(-1, -2))

        // ═══ حالة النداء ═══
        val canAccept = !isTest && sameCenter() && extra("alert_id").isNotBlank()
        val distKm = extra("distance_km").toDoubleOrNull()
        // Banner precedence: own accept first, then taken by someone (a blank name shows as a
        // colleague), then the phase for real alerts. Test alerts with no taker, and unknown
        // phases, get no banner.
        when {
            acceptedByMe -> banner(body, Tr.t("✅ قبلتَ النداء — أُبلغ المُرسل أنك متجه إليه"), "#065F46", "#D1FAE5")
            takenBy != null -> banner(body, Tr.t("🚑 قبله ${takenBy!!.ifBlank { "زميل" }} — لا حاجة للتحرك"), "#065F46", "#D1FAE5")
            !isTest -> when (extra("phase")) {
                "nearest" -> banner(body, Tr.t("📍 أنت من الأقرب")
                    + (distKm?.let {
                        // Under 1 km the distance is shown in whole meters, e.g. 0.42 gives 420.
                        // Otherwise it shows one decimal in km with Locale.US, e.g. 2.36 gives
                        // 2.4.
                        val d = if (it < 1) "${(it * 1000).toInt()} م" else String.format(Locale.US, "%.1f كم", it)
                        Tr.t(" — على بعد $d") } ?: "")
                    + Tr.t("\nاضغط «قبول» إن كنت متجهًا"), "#B91C1C", "#FEE2E2")
                "monitor" -> banner(body, Tr.t("👁 مراقبة: أُرسل لأقرب الطواقم أولًا ويُوسَّع للجميع إن لم يُقبل"), "#1D4ED8", "#DBEAFE")
                "all" -> banner(body, Tr.t("📢 لم يقبله الأقرب — مطلوب أي طاقم متاح"), "#9A3412", "#FFEDD5")
            }
        }

        // ═══ الأفعال ═══
        val ownAlert = com.mimetia.sos.utils.SosAlerts.isOwn(this, extra("alert_id"), extra("domain"))
        // زر القبول لا يظهر لصاحب النداء.
        if (canAccept && !ownAlert && !acceptedByMe && takenBy == null) {
            // The accept button is hidden for the sender's own alert, after this device accepts,
            // and once someone else has taken the alert.
            body.addView(actionRow(button(Tr.t("✅  قبول — أنا متجه (يتصل بالمُرسل)"), "#16A34A") { accept() }, 66))
        }

        val lat = extra("lat"); val lng = extra("lng"); val mapUrl = extra("map_url")
        // Coordinates win over map_url. The navigation intent pinned to the maps package is tried
        // first, then a web directions URL; open moves to the next intent if one fails to start.
        if (lat.isNotBlank() && lng.isNotBlank()) body.addView(actionRow(
            button(Tr.t("🧭  الملاحة إلى الموقع"), "#1D4ED8") {
                silence()
                open(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng"))
                        .setPackage("com.google.android.apps.maps"),
                    Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=driving")))
            }))
        else if (mapUrl.isNotBlank()) body.addView(actionRow(
            button(Tr.t("🗺  فتح الموقع على الخريطة"), "#1D4ED8") {
                silence(); open(Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl)))
            }))

        // The call button appears only after this device's accept succeeds.
        if (canAccept && acceptedByMe) body.addView(actionRow(
            button(Tr.t("🎧  اتصال بالمُرسل عبر التطبيق"), "#0EA5E9") { silence(); callSender() }))

        body.addView(actionRow(
            button(Tr.t(if (isTest) "✓  إنهاء التجربة"
                else if (takenBy != null) "✓  إغلاق" else "✓  تم الاستجابة (إغلاق النداء)"),
                if (takenBy != null) "#334155" else "#DC2626") {
                // A taken alert just mutes and closes without a server call. Otherwise respond
                // decides whether to dismiss the alert on the server.
                if (takenBy != null) { silence(); finish() } else respond(isTest)
            }, h = 62))

        body.addView(actionRow(button(Tr.t("🔕  إيقاف الصوت فقط"), "#FFFFFF",
            Color.parseColor("#64748B")) {
            silence()
            Toast.makeText(this, Tr.t("تم إيقاف الصوت"), Toast.LENGTH_SHORT).show()
        }, h = 48))

        val scroll = ScrollView(this).apply { addView(body) }
        // Zero height with weight 1 makes the scroll area fill everything below the fixed header.
        page.addView(scroll, ui.lp(-1, 0, 1f))
        setContentView(page)

        // Runs on every render, but acked keeps it to one report.
        ackSeen()
    }

    // أدوات بناء
    private fun button(label: String, bg: String, textColor: Int = Color.WHITE,
                       onClick: () -> Unit) = ui.tv(label, 16f, textColor, true).apply {
        gravity = Gravity.CENTER
        // A white background gets ui.line as a border so the button stands out on the light page.
        background = ui.rounded(Color.parseColor(bg), 16, if (bg == "#FFFFFF") ui.line else null)
        setOnClickListener { onClick() }
    }
    private fun actionRow(v: View, h: Int = 58) = v.also {
        // Each action row is full width with a fixed height (58dp by default) and a 10dp top
        // margin.
        it.layoutParams = ui.lp(-1, ui.dp(h)).also { l -> l.topMargin = ui.dp(10) }
    }
    /** شريط إشعار داخل الصفحة. */
    private fun banner(root: LinearLayout, text: String, fg: String, bg: String) {
        val tv = ui.tv(text, 14.5f, Color.parseColor(fg), true).apply {
            background = ui.rounded(Color.parseColor(bg), 14)
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
        }
        root.addView(tv, ui.lp(-1, -2).also { it.topMargin = ui.dp(10) })
    }

    // قبول النداء لدى الخادم.
    private fun accept() {
        silence()
        // A missing or non-numeric alert_id makes accept only mute the sound.
        val id = extra("alert_id").toIntOrNull() ?: return
        lifecycleScope.launch {
            try {
                val r = com.mimetia.sos.data.api.ApiClient.get().acceptSos(id)
                val b = r.body()
                when {
                    // On ok, the success branch renders, starts the in-app call and returns early
                    // to skip the trailing render. A taken reply records the taker. Any other
                    // reply or an exception shows a toast, and every non-ok path ends in render.
                    b?.get("ok")?.asBoolean == true -> { acceptedByMe = true
                        Toast.makeText(this@SosAlertActivity, Tr.t("✓ تم القبول — جارٍ الاتصال بالمُرسل…"), Toast.LENGTH_SHORT).show()
                        render(intent); callSender()   // يبدأ الاتصال بالمُرسل فوراً داخل التطبيق
                        return@launch }
                    b?.get("taken")?.asBoolean == true -> { takenBy = b.get("by")?.asString ?: "" }
                    else -> Toast.makeText(this@SosAlertActivity,
                        b?.get("message")?.asString ?: Tr.t("تعذّر القبول"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@SosAlertActivity, Tr.t("تعذّر الاتصال — أعد المحاولة"), Toast.LENGTH_SHORT).show()
            }
            render(intent)
        }
    }

    // يبدأ الاتصال بالمُرسل داخل التطبيق.
    fun callSender() {
        val aid = extra("alert_id")
        // Blank ids and "0" start no call.
        if (aid.isNotBlank() && aid != "0") CallActivity.dialAlert(this, aid, "sender")
    }

    /** يُبلغ الخادم بأن النداء شوهد. */
    private fun ackSeen() {
        // Skips tests, other centers, and non-numeric or non-positive ids. acked is set before the
        // launch, so re-renders during the request cannot send a second report.
        if (acked || extra("test") == "1" || !sameCenter()) return
        val id = extra("alert_id").toIntOrNull() ?: return
        if (id <= 0) return
        acked = true
        lifecycleScope.launch { com.mimetia.sos.data.api.FleetApi.markSeen(id) }
    }

    /** يُوقف صوت النداء. */
    private fun silence() {
        // A blank alert id is passed to SosAlerts.cancel as "0".
        SosAlerts.cancel(this, extra("alert_id").ifBlank { "0" })
    }

    private fun open(vararg intents: Intent) {
        // Tries each intent in order with NEW_TASK added and stops at the first one that starts.
        // The toast shows only when all of them throw.
        for (intent in intents) try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return
        } catch (e: Exception) {}
        Toast.makeText(this, Tr.t("لا يوجد تطبيق مناسب"), Toast.LENGTH_SHORT).show()
    }

    private fun respond(isTest: Boolean) {
        silence()
        val id = extra("alert_id").toIntOrNull()
        // Tests, bad ids and other centers close locally with no server call. A failed dismiss
        // shows an error toast and keeps the screen open so the responder can retry.
        if (isTest || id == null || id <= 0 || !sameCenter()) { finish(); return }
        lifecycleScope.launch {
            try { com.mimetia.sos.data.api.ApiClient.get().dismissSos(id) } catch (e: Exception) {
                Toast.makeText(this@SosAlertActivity,
                    Tr.t("تعذّر الاتصال — أعد المحاولة"), Toast.LENGTH_SHORT).show()
                return@launch
            }
            Toast.makeText(this@SosAlertActivity,
                Tr.t("✓ تم تسجيل الاستجابة"), Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
