/*
 * Runs a two-step sign-in screen. First the city code and center number are posted as "city/num"
 * to the admin service's lookup endpoint, which returns the center's base URL, Arabic name and
 * logo path. Then the username and password are posted to that center's mobile login endpoint.
 * Both steps share one layout and are switched by showing or hiding two containers. Network work
 * runs on the IO dispatcher inside lifecycleScope, and view updates happen back on the main
 * thread. A successful login stores token, user and subscription data in SessionManager,
 * re-initializes ApiClient with the token, and leaves for the subscription-expired screen or the
 * main screen.
 */
package com.mimetia.sos.ui.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.User
import com.mimetia.sos.utils.SessionManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Holds the two-step state in plain fields, so the state lives only as long as this activity
 * instance.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    /**
     * The getter recomputes on every access, so the session's current admin URL is used on each
     * lookup. It falls back to a fixed default host when the stored value is empty, and it needs
     * session initialized first.
     */
    val ADMIN_URL get() = session.adminUrl.ifEmpty { "https://admin.center-portal.example" }

    // Step 1
    private lateinit var stepCenter: LinearLayout
    private lateinit var etCityCode: EditText
    private lateinit var etCenterNumber: EditText
    private lateinit var tvCenterPreview: TextView
    private lateinit var tvCenterError: TextView
    private lateinit var btnNext: Button

    // Step 2
    private lateinit var stepLogin: LinearLayout
    private lateinit var tvBackBtn: TextView
    private lateinit var tvCenterCode: TextView
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvTogglePass: TextView
    private lateinit var tvLoginError: TextView
    private lateinit var btnLogin: Button
    private lateinit var progressLogin: ProgressBar

    /**
     * Set from the lookup response's "url". It stays empty until a lookup succeeds, and doLogin
     * then builds a fallback from session.centerNumber. A later failed lookup does not clear it.
     */
    private var resolvedUrl  = ""
    private var centerName   = ""
    /**
     * Flipped on each toggle tap; false selects the masked password input type.
     */
    private var passVisible  = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Must be created before anything reads ADMIN_URL or the session fields below.
        session = SessionManager(this)
        initViews()
        setupListeners()
        // Pre-fill from session if available
        if (session.cityCode.isNotEmpty()) {
            etCityCode.setText(session.cityCode)
            etCenterNumber.setText(session.centerNumber)
        }
    }

    /**
     * Must run before setupListeners, because every listener dereferences these lateinit views.
     */
    private fun initViews() {
        stepCenter       = findViewById(R.id.stepCenter)
        etCityCode       = findViewById(R.id.etCityCode)
        etCenterNumber   = findViewById(R.id.etCenterNumber)
        tvCenterPreview  = findViewById(R.id.tvCenterPreview)
        tvCenterError    = findViewById(R.id.tvCenterError)
        btnNext          = findViewById(R.id.btnNext)
        stepLogin        = findViewById(R.id.stepLogin)
        tvBackBtn        = findViewById(R.id.tvBackBtn)
        tvCenterCode     = findViewById(R.id.tvCenterCode)
        etUsername       = findViewById(R.id.etUsername)
        etPassword       = findViewById(R.id.etPassword)
        tvTogglePass     = findViewById(R.id.tvTogglePass)
        tvLoginError     = findViewById(R.id.tvLoginError)
        btnLogin         = findViewById(R.id.btnLogin)
        progressLogin    = findViewById(R.id.progressLogin)
    }

    private fun setupListeners() {
        // Show preview as user types
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val city = etCityCode.text.toString().trim()
                val num  = etCenterNumber.text.toString().trim()
                if (city.isNotEmpty() && num.isNotEmpty()) {
                    tvCenterPreview.text = "📱 $city/$num"
                    tvCenterPreview.visibility = View.VISIBLE
                } else {
                    tvCenterPreview.visibility = View.GONE
                }
                tvCenterError.visibility = View.GONE
            }
        }
        etCityCode.addTextChangedListener(watcher)
        etCenterNumber.addTextChangedListener(watcher)

        // Both trimmed parts must be non-empty. Otherwise the error shows and no request is made.
        btnNext.setOnClickListener {
            val city = etCityCode.text.toString().trim()
            val num  = etCenterNumber.text.toString().trim()
            if (city.isEmpty() || num.isEmpty()) {
                tvCenterError.text = "يرجى إدخال رمز المدينة ورقم المركز"
                tvCenterError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            lookupCenter("$city/$num")
        }

        // Only swaps visibility; typed credentials and resolvedUrl are kept.
        tvBackBtn.setOnClickListener {
            stepLogin.visibility = View.GONE
            stepCenter.visibility = View.VISIBLE
        }

        tvTogglePass.setOnClickListener {
            passVisible = !passVisible
            etPassword.inputType = if (passVisible)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Puts the caret back at the end of the text after the input type change.
            etPassword.setSelection(etPassword.text.length)
            tvTogglePass.text = if (passVisible) "🙈" else "👁"
        }

        btnLogin.setOnClickListener {
            val username = etUsername.text.toString().trim()
            // The password is deliberately not trimmed, so surrounding spaces are sent as typed,
            // while the username is trimmed.
            val password = etPassword.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                showLoginError("يرجى تعبئة جميع الحقول")
                return@setOnClickListener
            }
            doLogin(username, password)
        }
    }

    // ── Step 1: lookup center ──
    private fun lookupCenter(code: String) {
        // Disabling the button blocks repeated lookups while one is in flight.
        setBtnNextLoading(true)
        tvCenterError.visibility = View.GONE

        lifecycleScope.launch {
            try {
                // The HTTP status is not checked; only the JSON body decides the outcome. A
                // missing body becomes "{}", whose "ok" reads false, so the error branch shows its
                // default message. A non-JSON body throws and is reported as a connection failure.
                val res = withContext(Dispatchers.IO) {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()
                    val body = JSONObject().put("code", code)
                        .toString().toRequestBody("application/json".toMediaType())
                    val req = Request.Builder()
                        .url("$ADMIN_URL/api/center/lookup")
                        .post(body)
                        .build()
                    val resp = client.newCall(req).execute()
                    JSONObject(resp.body?.string() ?: "{}")
                }

                if (res.optBoolean("ok")) {
                    resolvedUrl = res.optString("url")
                    centerName  = res.optString("name_ar")

                    // Save to session
                    val parts = code.split("/")
                    session.cityCode     = parts.getOrElse(0) { "" }
                    session.centerNumber = parts.getOrElse(1) { "" }
                    session.centerName   = centerName
                    // Only a non-empty logo_path is appended to the fixed app host. Otherwise the
                    // previously saved logoUrl is left unchanged.
                    val centerLogo = res.optString("logo_path", "")
                    if (centerLogo.isNotEmpty()) {
                        session.logoUrl = "https://app.center-portal.example" + centerLogo
                    }

                    // Move to step 2
                    tvCenterPreview.text = "🏥 $centerName"
                    tvCenterPreview.visibility = View.VISIBLE
                    tvCenterCode.text = "$centerName — $code"
                    stepCenter.visibility = View.GONE
                    stepLogin.visibility = View.VISIBLE
                    etUsername.requestFocus()
                } else {
                    // Prefers the server's message and falls back to a default Arabic text.
                    tvCenterError.text = res.optString("message", "رقم المركز غير صحيح")
                    tvCenterError.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                tvCenterError.text = "تعذر الاتصال — تحقق من الإنترنت"
                tvCenterError.visibility = View.VISIBLE
            } finally {
                // Runs on every path, so the button is always re-enabled and relabeled.
                setBtnNextLoading(false)
            }
        }
    }

    // ── Step 2: login ──
    private fun doLogin(username: String, password: String) {
        setLoginLoading(true)
        tvLoginError.visibility = View.GONE

        // Example: with no resolved URL and center number 7, base ends in "/center/7/".
        val base = if (resolvedUrl.isNotEmpty()) resolvedUrl
                   else "https://app.center-portal.example/center/${session.centerNumber}/"
        val deviceId = session.deviceId

        ApiClient.init(base, "", deviceId)

        lifecycleScope.launch {
            try {
                // Device and screen details are read on the main thread before switching
                // dispatchers and are sent as request headers.
                val metrics = resources.displayMetrics
        val brand   = Build.BRAND
        val model   = Build.MODEL
        val osVer   = Build.VERSION.RELEASE
        val responseBody = withContext(Dispatchers.IO) {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()
                    val body = JSONObject()
                        .put("username", username)
                        .put("password", password)
                        .toString().toRequestBody("application/json".toMediaType())
                    val req = Request.Builder()
                        .url("${base.trimEnd('/')}/api/mobile/login")
                        .post(body)
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .header("X-Device-ID",   deviceId)
        .header("X-Device-Brand", brand)
        .header("X-Device-Model", model)
        .header("X-Android-Ver",  osVer)
        .header("X-App-Version",  "4.7")
        .header("X-Screen-W",     metrics.widthPixels.toString())
        .header("X-Screen-H",     metrics.heightPixels.toString())
        .header("X-Screen-DPI",   metrics.densityDpi.toString())
                        .build()
                    // Same "{}" fallback as the lookup, so an empty body ends as a failed login
                    // with the default message.
                    client.newCall(req).execute().body?.string() ?: "{}"
                }

                val json = JSONObject(responseBody)

                if (json.optBoolean("ok")) {
                    val token = json.optString("token")
                    val userJson = json.optJSONObject("user")

                    session.token    = token
                    session.baseUrl  = base
                    session.fcmTopic = json.optString("fcm_topic")
                    if (userJson != null) {
                        // session.user is replaced only when a "user" object is present. Otherwise
                        // any previously stored user remains and is used in the check below.
                        session.user = Gson().fromJson(userJson.toString(), User::class.java)
                    }
                    // Missing fields default to not expired, empty end date and 0 days left.
                    session.subExpired  = json.optBoolean("sub_expired", false)
                    session.subEndDate  = json.optString("sub_end_date", "")
                    session.subDaysLeft = json.optInt("sub_days_left", 0)

                    ApiClient.init(base, token, deviceId)

                    val user = session.user
                    // Only admins with an expired subscription are sent to the expiry screen.
                    // Every other successful login goes to MainActivity.
                    if (session.subExpired && user?.isAdmin == true) {
                        val i = Intent(this@LoginActivity, SubscriptionExpiredActivity::class.java)
                        i.putExtra("end_date",  session.subEndDate)
                        i.putExtra("days_left", session.subDaysLeft)
                        startActivity(i)
                    } else {
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    }
                    // Removes the login screen from the back stack after either navigation.
                    finish()
                } else {
                    showLoginError(json.optString("message", "بيانات غير صحيحة"))
                }
            } catch (e: Exception) {
                // Appends the exception message on a new line under the generic connection text.
                showLoginError("تعذر الاتصال\n" + e.message)
            } finally {
                setLoginLoading(false)
            }
        }
    }

    private fun showLoginError(msg: String) {
        tvLoginError.text = msg
        tvLoginError.visibility = View.VISIBLE
    }

    /**
     * Used as a matched pair around lookupCenter to toggle enabled state and label.
     */
    private fun setBtnNextLoading(loading: Boolean) {
        btnNext.isEnabled = !loading
        btnNext.text = if (loading) "جارٍ البحث…" else "التالي ←"
    }

    /**
     * Also shows the spinner while loading, and restores the label from the string resource
     * afterwards.
     */
    private fun setLoginLoading(loading: Boolean) {
        btnLogin.isEnabled = !loading
        progressLogin.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.text = if (loading) "جارٍ الاتصال…" else getString(R.string.enter)
    }
}
