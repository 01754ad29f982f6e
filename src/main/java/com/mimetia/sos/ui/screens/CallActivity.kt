/*
 * Shows a server call page in a WebView over the lock screen and keeps the phone's audio in call
 * mode while that page runs. dial and dialAlert put a "/call/..." path into the intent. onCreate
 * and onNewIntent read that path, an optional ring id and an answer flag, decide whether to
 * prepare call audio, and load the page through /m/open once microphone permission is held. After
 * that the page drives the screen through the AndroidCall bridge: answering, connected and ended
 * switch call audio, the active flag, the call service and the proximity wake lock. Radio paths
 * skip call mode and report page visibility to RadioService, and onDestroy restores the audio mode
 * saved at creation.
 */
package com.mimetia.sos.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.mimetia.sos.services.RadioService
import com.mimetia.sos.utils.SessionManager

/**
 * شاشة المكالمة: تعرض صفحة المكالمة في WebView فوق شاشة القفل وتدير مسار الصوت
 * (مكبّر/سماعة رأس/سماعة أذنية) عبر الـJS-bridge.
 */
class CallActivity : AppCompatActivity() {

    /**
     * Holds one page microphone request while the system permission dialog is open;
     * onRequestPermissionsResult grants or denies it, then clears it.
     */
    private var pendingPerm: android.webkit.PermissionRequest? = null

    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_ANSWER = "answer"
        /**
         * The startup request and the page-triggered request use the same code, so one result
         * handler serves both.
         */
        private const val REQ_MIC = 5101

        /** يفتح مكالمة جديدة إلى toUid، مع ربطها بالتنبيه alertId إن وُجد. */
        fun dial(c: android.content.Context, toUid: String, alertId: String = "") {
            // A blank or "0" target starts nothing. Example: dial(c, "42", "7") opens
            // "/call/new?to=42&alert=7", while an alertId of "" or "0" gives "/call/new?to=42".
            if (toUid.isBlank() || toUid == "0") return
            // NEW_TASK lets a non-activity context start this screen.
            c.startActivity(
                Intent(c, CallActivity::class.java)
                    .putExtra(EXTRA_PATH,
                        "/call/new?to=$toUid" + if (alertId.isBlank() || alertId == "0") "" else "&alert=$alertId")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** يفتح مكالمة مرتبطة بالتنبيه alertId مع الطرف peer. */
        fun dialAlert(c: android.content.Context, alertId: String, peer: String) {
            // The resulting path also begins with "/call/new", so onCreate prepares call audio as
            // soon as the screen opens.
            if (alertId.isBlank() || alertId == "0") return
            c.startActivity(
                Intent(c, CallActivity::class.java)
                    .putExtra(EXTRA_PATH, "/call/new?alert=$alertId&peer=$peer")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private lateinit var am: AudioManager
    private var web: WebView? = null
    private var prox: PowerManager.WakeLock? = null
    /**
     * Route of the page; only values starting with "/call/" are ever loaded.
     */
    private var path = ""
    private var peerName = ""
    /**
     * True between the bridge's connected() and ended(). It picks the back-button behaviour,
     * blocks page switches in onNewIntent and gates the proximity lock.
     */
    private var active = false
    /**
     * Id of the native ring notification tied to this call; reset to 0 once cancelled.
     */
    private var ringId = 0
    private var speaker = false
    /**
     * Set once callAudio has switched the mode to MODE_IN_COMMUNICATION; cleared only when
     * onNewIntent switches to a radio path.
     */
    private var inCallAudio = false
    /**
     * Captured before any mode change and restored on a switch to radio and in onDestroy.
     */
    private var oldMode = AudioManager.MODE_NORMAL
    /**
     * Non-null only after registration succeeded; it is cast back and removed in onDestroy.
     */
    private var routeListener: Any? = null
    private var isRadio = false

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27+ uses the activity methods, and older versions fall back to the window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Keeps the screen on for the whole lifetime; the proximity lock alone turns it off near
        // the ear.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.parseColor("")
        window.navigationBarColor = Color.parseColor("")
        am = getSystemService(AUDIO_SERVICE) as AudioManager
        // Read before callAudio below changes the mode.
        oldMode = am.mode
        path = intent.getStringExtra(EXTRA_PATH) ?: ""
        // 0 when the extra is missing, which counts as "no ring tied to this screen".
        ringId = intent.getIntExtra(EXTRA_CALL_ID, 0)
        // الراديو لا يستخدم وضع المكالمات.
        isRadio = path.startsWith("/call/radio")
        // تجهيز صوت المكالمة فور الفتح عند: القبول، نداء جديد، أو فتح بلا ارتباط بجرس وارد.
        if (!isRadio && (intent.getBooleanExtra(EXTRA_ANSWER, false) ||
                path.startsWith("/call/new") || ringId <= 0)) callAudio()
        // A path outside /call/ closes the screen at once; onDestroy then puts the saved mode
        // back.
        if (!path.startsWith("/call/")) { finish(); return }
        buildWeb()
        // Without permission, loading waits for onRequestPermissionsResult.
        if (hasMic()) load()
        else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
        // أثناء مكالمة نشطة يرسل الرجوع الشاشة للخلفية؛ وإلا يُنهي المكالمة ويغلق الشاشة.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Sending the task back keeps the activity, page and call alive.
                if (active) moveTaskToBack(true)
                else { web?.evaluateJavascript("try{ if(!ended) hangup(); }catch(e){}", null); finish() }
            }
        })
    }

    /**
     * Example: answer=true with call_id 9 sets ringId to 9, then callAudio cancels ring 9 and sets
     * ringId back to 0.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val p = intent.getStringExtra(EXTRA_PATH) ?: ""
        val cid = intent.getIntExtra(EXTRA_CALL_ID, 0)
        if (intent.getBooleanExtra(EXTRA_ANSWER, false)) {
            if (cid > 0) ringId = cid
            callAudio()
        } else if (cid > 0 && !inCallAudio) {
            // جرس وارد قبل تجهيز صوت المكالمة: نحفظ رقمه فقط.
            ringId = cid
        }
        // A new page replaces the current one only while no call is connected and the path
        // actually differs.
        if (p.startsWith("/call/") && !active && p != path) {
            path = p
            isRadio = p.startsWith("/call/radio")
            RadioService.setPageVisible(isRadio)
            // Leaving call mode for radio clears inCallAudio, so the route listener and the
            // delayed re-applies stop acting.
            if (isRadio) { if (inCallAudio) { try { am.mode = oldMode } catch (_: Exception) {}; inCallAudio = false } }
            else if (ringId <= 0 || p.startsWith("/call/new")) callAudio()
            if (hasMic()) load()
        }
    }

    private fun hasMic() = ContextCompat.checkSelfPermission(this,
        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Creates the only WebView and makes it the content view; it must run before load, which uses
     * web.
     */
    private fun buildWeb() {
        val wv = WebView(this).apply {
            setBackgroundColor(Color.parseColor(""))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the page play audio without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            // Exposed to the page as window.AndroidCall.
            addJavascriptInterface(Bridge(), "AndroidCall")
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, t: String?) {
                    peerName = t?.substringAfter("", "")?.trim() ?: ""
                }
                // طلب الميكروفون من الصفحة يُمنح فقط مع إذن النظام؛ وإلا يُطلب الإذن أولاً.
                override fun onPermissionRequest(req: android.webkit.PermissionRequest) {
                    runOnUiThread {
                        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
                        // Requests without audio capture are denied outright, and requests that
                        // include it are granted audio only.
                        if (!req.resources.contains(audio)) { req.deny(); return@runOnUiThread }
                        if (hasMic()) req.grant(arrayOf(audio))
                        else {
                            // A second request made before the result replaces the first.
                            pendingPerm = req
                            requestPermissions(
                                arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
                        }
                    }
                }
            }
            val base = SessionManager(this@CallActivity).baseUrl.trimEnd(*charArrayOf())
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    // روابط الخادم نفسه تبقى داخل WebView؛ غيرها يُفتح خارجياً.
                    val u = req.url
                    if ((u.scheme == "http" || u.scheme == "https") &&
                        u.toString().startsWith(base.substringBefore("/center"))) return false
                    // A failed external launch is swallowed, and true still stops the WebView from
                    // navigating.
                    try { startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                    return true
                }
            }
        }
        web = wv
        setContentView(wv)
    }

    /** يفتح /m/open برمز الجلسة في الترويسة مع مسار المكالمة في next. */
    private fun load() {
        // The token travels only as a header of this first request.
        val sm = SessionManager(this)
        if (sm.token.isEmpty() || sm.baseUrl.isEmpty()) {
            Toast.makeText(this, "سجّل الدخول أولًا", Toast.LENGTH_LONG).show()
            finish(); return
        }
        val base = sm.baseUrl.trimEnd(*charArrayOf())
        // Example: path "/call/new?to=42" becomes next=%2Fcall%2Fnew%3Fto%3D42.
        web?.loadUrl("$base/m/open?next=${Uri.encode(path)}", mapOf("X-Auth-Token" to sm.token))
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        if (req != REQ_MIC) return
        // Reads the live permission state rather than the res array.
        val ok = hasMic()
        pendingPerm?.let { if (ok) it.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else it.deny() }
        pendingPerm = null
        // Loads only when nothing has loaded yet, so a grant triggered by the page does not reload
        // it.
        if (ok) { if (web?.url == null) load() }
        else { Toast.makeText(this, "المكالمة تحتاج إذن الميكروفون — فعّله من «جاهزية الطوارئ»", Toast.LENGTH_LONG).show(); finish() }
    }

    // أنواع الأجهزة الشخصية (سلكية/بلوتوث/USB) المفضّلة على السماعة الأذنية.
    private fun headsetType(t: Int): Boolean = t == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        t == AudioDeviceInfo.TYPE_USB_HEADSET || (Build.VERSION.SDK_INT >= 31 &&
        t == AudioDeviceInfo.TYPE_BLE_HEADSET)

    /** يطبّق مسار الصوت المختار: المكبّر، أو سماعة رأس، أو السماعة الأذنية. */
    @Suppress("DEPRECATION")
    private fun applyRoute() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                val devs = am.availableCommunicationDevices
                // Speaker on picks the built-in speaker; otherwise the first headset-type device,
                // falling back to the earpiece. Example: with earpiece, speaker and Bluetooth SCO
                // available and speaker off, SCO is chosen.
                val target = if (speaker) devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    else devs.firstOrNull { headsetType(it.type) }
                        ?: devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                if (target != null) {
                    // Set only when it differs, which avoids needless device-change events.
                    if (am.communicationDevice?.id != target.id) am.setCommunicationDevice(target)
                } else if (!speaker) am.clearCommunicationDevice()
                // غير ذلك: يبقى الجهاز الحالي.
            } else if (am.isSpeakerphoneOn != speaker) {
                am.isSpeakerphoneOn = speaker
            }
        } catch (_: Exception) {}
    }

    /** يعيد تطبيق المسار إن غيّره النظام، ثم يكرّر التطبيق بعد مهل متتالية. */
    private fun guardRoute() {
        // Registered at most once, and it reacts only when the device jumps to the built-in
        // speaker while the speaker is off.
        if (Build.VERSION.SDK_INT >= 31 && routeListener == null) {
            val l = AudioManager.OnCommunicationDeviceChangedListener { d ->
                // يُعاد المسار فقط إذا انتقل إلى مكبّر الهاتف خلافاً للاختيار؛ ولا يُلمس في الراديو.
                if (inCallAudio && !isRadio && !speaker && d?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    applyRoute()
            }
            // routeListener is assigned only on success, so a failed registration is tried again
            // on the next call.
            try { am.addOnCommunicationDeviceChangedListener(mainExecutor, l); routeListener = l }
            catch (_: Exception) {}
        }
        val h = Handler(mainLooper)
        val delays = longArrayOf()
        for (i in 0 until 4) {
            val d = delays[i]
            // Each delayed run checks inCallAudio and isRadio when it fires, so runs left over
            // after call mode ends do nothing.
            h.postDelayed({ if (inCallAudio && !isRadio) applyRoute() }, d)
        }
    }

    /** يلغي إشعار الجرس ويضع الصوت في وضع المكالمة مع السماعة الأذنية افتراضياً. */
    private fun callAudio() {
        // The ring is cancelled on every call, including repeat calls from answering and
        // connected.
        if (ringId > 0) { com.mimetia.sos.utils.CallAlerts.cancel(this, ringId); ringId = 0 }
        // Repeat calls only re-apply the route and guard, keeping the user's speaker choice.
        if (inCallAudio) { applyRoute(); guardRoute(); return }
        inCallAudio = true
        try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
        // The earpiece or headset is the default only on the first entry into call mode.
        speaker = false
        applyRoute()
        guardRoute()
        updateProximity()
    }

    /**
     * Proximity is updated too, because the lock is wanted only while the speaker is off.
     */
    private fun setSpeaker(on: Boolean) {
        speaker = on
        applyRoute()
        updateProximity()
        web?.evaluateJavascript("" + on + "; document.getElementById('bSpk').classList.toggle('on'," + on + "); }catch(e){}", null)
    }

    /** مستشعر الجوار يطفئ الشاشة عند تقريب الهاتف من الأذن؛ يعمل فقط أثناء مكالمة نشطة بلا مكبّر. */
    private fun updateProximity() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Example: active with the speaker off on a device that supports the lock gives want =
        // true; turning the speaker on gives false and releases the lock.
        val want = active && !speaker &&
            pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
        if (want && prox == null) {
            // Created once and held while wanted; otherwise released and dropped.
            prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "brightline:call")
                .apply { acquire() }
        } else if (!want) {
            if (prox?.isHeld == true) prox?.release()
            prox = null
        }
    }

    /**
     * Radio visibility follows whether the screen is in the foreground.
     */
    override fun onResume() { super.onResume(); if (isRadio) RadioService.setPageVisible(true) }
    override fun onPause() { if (isRadio) RadioService.setPageVisible(false); super.onPause() }
    override fun onDestroy() {
        if (isRadio) RadioService.setPageVisible(false)
        val wv = web
        // web is cleared first, so later web?. calls from the bridge do nothing.
        web = null
        // نُبلغ الصفحة بإنهاء المكالمة ثم نُمهلها قبل تدمير WebView.
        wv?.evaluateJavascript("try{ if(!ended) hangup(); }catch(e){}", null)
        // The 400 ms delay gives the hangup script time to run before destruction.
        wv?.postDelayed({ try { wv.destroy() } catch (_: Exception) {} }, 400)
        // أوقف خدمة المكالمة وألغِ إشعار الجرس إن بقي.
        com.mimetia.sos.services.CallService.stop(this)
        if (ringId > 0) com.mimetia.sos.utils.CallAlerts.cancel(this, ringId)
        if (prox?.isHeld == true) prox?.release()
        prox = null
        if (Build.VERSION.SDK_INT >= 31) {
            (routeListener as? AudioManager.OnCommunicationDeviceChangedListener)
                ?.let { try { am.removeOnCommunicationDeviceChangedListener(it) } catch (_: Exception) {} }
        }
        // إعادة مسار الصوت ووضعه إلى ما كانا عليه.
        try {
            // The route is reset before the saved mode is restored.
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice() else @Suppress("DEPRECATION") run { am.isSpeakerphoneOn = false }
            am.mode = oldMode
        } catch (_: Exception) {}
        super.onDestroy()
    }

    /** واجهة JavaScript تستدعيها صفحة المكالمة داخل WebView. */
    inner class Bridge {
        /**
         * Bridge methods run off the UI thread, so audio and UI work is posted with runOnUiThread;
         * speaker changes are ignored on radio pages.
         */
        @JavascriptInterface fun setSpeaker(on: Boolean) { if (!isRadio) runOnUiThread { this@CallActivity.setSpeaker(on) } }
        // الصفحة تُبلغ عن ظهورها وعن حالة التشغيل التلقائي للراديو.
        @JavascriptInterface fun radioVisible(v: Boolean) { RadioService.setPageVisible(v && isRadio) }
        @JavascriptInterface fun radioAuto(): Boolean = RadioService.autoOn(this@CallActivity)
        @JavascriptInterface fun setRadioAuto(on: Boolean) = RadioService.setAuto(this@CallActivity, on)
        // الجرس الأصلي مرتبط بهذه المكالمة → لا ترنّ الصفحة بداخلها.
        @JavascriptInterface fun nativeRing(): Boolean = ringId > 0
        // الصفحة بدأت الرد → نجهّز صوت المكالمة فوراً.
        @JavascriptInterface fun answering() { runOnUiThread { callAudio() } }
        /**
         * Calls callAudio again, which only re-applies the route if call mode is already on. It
         * then starts the call service with the name taken from the page title.
         */
        @JavascriptInterface fun connected() { runOnUiThread { callAudio(); active = true; com.mimetia.sos.services.CallService.start(this@CallActivity, peerName); updateProximity() } }
        @JavascriptInterface fun ended() { runOnUiThread {
            // انتهاء المكالمة يلغي أي جرس عالق لها.
            if (ringId > 0) { com.mimetia.sos.utils.CallAlerts.cancel(this@CallActivity, ringId); ringId = 0 }
            // Clearing active lets back finish the screen and releases the proximity lock.
            active = false; com.mimetia.sos.services.CallService.stop(this@CallActivity); updateProximity()
        } }
        /**
         * Closing here runs onDestroy's cleanup.
         */
        @JavascriptInterface fun finish() { runOnUiThread { this@CallActivity.finish() } }
    }
}
