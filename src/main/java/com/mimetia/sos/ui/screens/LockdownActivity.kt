/*
 * Shows a full-screen lockdown screen built entirely in code and polls the server until the lock
 * lifts. onCreate reads the reason, time, type and device flag from the launching Intent. When no
 * type is given, it guesses one from keywords in the reason. It then builds the view tree through
 * buildUI and its small builder helpers, and schedules checkStatus every 15 seconds. checkStatus
 * takes one of two paths chosen by the device extra: a per-device status call that ends in logout,
 * or a system lockdown call that returns to MainActivity. The same type string picks the colours,
 * texts and steps throughout buildUI, and refresh, admin unlock and logout buttons offer manual
 * exits.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class LockdownActivity : AppCompatActivity() {

    /**
     * Intent extra keys read by onCreate, checkStatus and buildUI. EXTRA_DEVICE switches both the
     * status check path and whether the admin unlock button can appear.
     */
    companion object {
        const val EXTRA_REASON = "reason"
        const val EXTRA_TIME   = "time"
        const val EXTRA_TYPE   = "type"
        const val EXTRA_DEVICE = "device"
    }

    /**
     * Main-thread handler that drives the 15-second poll. onDestroy clears every pending callback
     * on it so the loop stops with the activity.
     */
    private val checkHandler = Handler(Looper.getMainLooper())

    /**
     * Fonts resolved in onCreate before buildUI runs. Every builder reads them, so they must be
     * assigned before any view is built.
     */
    private lateinit var tfBlack : Typeface
    private lateinit var tfBold  : Typeface
    private lateinit var tfReg   : Typeface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent status bar plus LAYOUT_FULLSCREEN lets the page gradient draw behind the
        // status bar, and the root's 48dp top padding leaves room at the top.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // getFont may return null, so each face falls back to a system default instead of failing.
        tfBlack = ResourcesCompat.getFont(this, R.font.cairo_black)   ?: Typeface.DEFAULT_BOLD
        tfBold  = ResourcesCompat.getFont(this, R.font.cairo_bold)    ?: Typeface.DEFAULT_BOLD
        tfReg   = ResourcesCompat.getFont(this, R.font.cairo_regular) ?: Typeface.DEFAULT

        // Missing extras become empty strings. buildUI hides the details panel when both reason
        // and time are empty.
        val reason   = intent.getStringExtra(EXTRA_REASON) ?: ""
        val time     = intent.getStringExtra(EXTRA_TIME)   ?: ""
        // An explicit type extra wins. Otherwise the type is guessed from the reason, and an empty
        // reason gives general.
        val type     = intent.getStringExtra(EXTRA_TYPE)   ?: detectType(reason)
        val session  = SessionManager(this)

        setContentView(buildUI(type, reason, time, session))
        // Re-check the lock state every 15 seconds
        checkHandler.postDelayed(object : Runnable {
            override fun run() {
                // Each tick launches a fresh coroutine, and the next tick is scheduled whether or
                // not this check has finished.
                lifecycleScope.launch { checkStatus(type, session) }
                checkHandler.postDelayed(this, 15_000)
            }
        }, 15_000)
    }
    /**
     * Decides whether the lock has lifted and, if so, navigates away and finishes. It returns
     * normally while still locked, which lets the refresh button tell the outcome by isFinishing.
     * Any exception escaping either branch is swallowed at the end, so the screen stays in place.
     */
    private suspend fun checkStatus(type: String, session: SessionManager) {
        try {
            // Device mode asks about this device with the stored base URL, token and device id,
            // using its own HTTP client rather than ApiClient.
            if (intent.getBooleanExtra(EXTRA_DEVICE, false)) {
                val baseUrl  = session.baseUrl
                val token    = session.token
                val deviceId = session.deviceId
                val isBlocked = withContext(Dispatchers.IO) {
                    try {
                        // A new client with 5 s connect and read timeouts is built on every check.
                        // It runs on the IO dispatcher because execute() blocks the calling
                        // thread.
                        val client   = OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .build()
                        val req = Request.Builder()
                            .url("${baseUrl.trimEnd('/')}/api/mobile/device/status")
                            .header("X-Auth-Token", token)
                            .header("X-Device-ID", deviceId)
                            .build()
                        // A null body becomes an empty JSON object. The HTTP status code is not
                        // checked, so the reply is judged only by its JSON.
                        val body = client.newCall(req).execute().body?.string() ?: "{}"
                        // A missing blocked field reads as true, and any exception, such as a
                        // network failure or malformed JSON, also yields true. So every failure
                        // keeps the device locked.
                        JSONObject(body).optBoolean("blocked", true)
                    } catch (e: Exception) { true }
                }
                // Once the device is unblocked the user has to sign in again
                if (!isBlocked) {
                    // The session is cleared before navigation. NEW_TASK with CLEAR_TASK drops
                    // this activity and the tasks beneath it, so back cannot return here.
                    session.logout()
                    startActivity(Intent(this, LoginActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finish()
                }
            } else {
                // System mode uses the shared ApiClient. A non-successful reply leaves the screen
                // unchanged, and a thrown error falls to the outer catch.
                val resp = ApiClient.get().getLockdownStatus()
                // Leaves only when a successful response with a body does not report locked as true.
                if (resp.isSuccessful && resp.body() != null && resp.body()?.locked != true) {
                    // Example: a successful reply whose body has locked false or null opens
                    // MainActivity. A body with locked true, or an error status, changes nothing.
                    startActivity(Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finish()
                }
            }
        } catch (_: Exception) {}
    }
    /**
     * Removing with a null token drops every pending poll Runnable; without it the loop would keep
     * posting after the activity is gone.
     */
    override fun onDestroy() { super.onDestroy(); checkHandler.removeCallbacksAndMessages(null) }
    /**
     * Substring keyword match on the reason, checked in order: financial, then security, then
     * maintenance. The first list with any hit wins, so a reason matching both the financial and
     * the security lists becomes financial. An empty reason matches nothing and gives general.
     */
    private fun detectType(r: String) = when {
        listOf("مالي","اشتراك","دفع","فاتورة").any { r.contains(it) } -> "financial"
        listOf("أمن","اختراق","مشبوه","أمني").any { r.contains(it) }  -> "security"
        listOf("تحديث","صيانة","تقني").any { r.contains(it) }         -> "maintenance"
        else                                                            -> "general"
    }
    /**
     * Builds the tree top-down: a ScrollView holds a root column, which holds a CardView, which
     * holds a content column with a coloured header and a white body. Every choice is keyed on
     * type, and an unknown type string falls to the else branches and renders as general.
     */
    private fun buildUI(
        type    : String,
        reason  : String,
        time    : String,
        session : SessionManager
    ): ScrollView {

        // Density converts dp to pixels. On a 2.0 density screen 20 * dp becomes 40 px, and toInt
        // truncates any fraction.
        val dp = resources.displayMetrics.density

        // Each Triple holds the page gradient, the header's darker end and its lighter end. The
        // general case uses the same blue for both header ends, so its header is flat.
        val (gradColors, headerColor, headerLight) = when (type) {
            "maintenance" -> Triple(
                intArrayOf(Color.parseColor("#0a1a3a"), Color.parseColor("#1a3a8a")),
                Color.parseColor("#3498DB"), Color.parseColor("#1D4ED8")
            )
            "financial" -> Triple(
                intArrayOf(Color.parseColor("#0a2e1a"), Color.parseColor("#1a5c3a")),
                Color.parseColor("#16A34A"), Color.parseColor("#15803D")
            )
            "security" -> Triple(
                intArrayOf(Color.parseColor("#2a0a0a"), Color.parseColor("#6b1a1a")),
                Color.parseColor("#EF4444"), Color.parseColor("#DC2626")
            )
            else -> Triple(
                intArrayOf(Color.parseColor("#0a1a2e"), Color.parseColor("#111827")),
                Color.parseColor("#1D4ED8"), Color.parseColor("#1D4ED8")
            )
        }
        // The lighter header colour doubles as the accent for the step badges and the refresh
        // button.
        val accentColor = headerLight
        val (icon, title, subtitle) = when (type) {
            "security"    -> Triple("🔒", "إيقاف أمني",       "تم رصد نشاط غير اعتيادي")
            "financial"   -> Triple("💳", "تم تعليق الخدمة",  "مسألة مالية — تواصل مع الإدارة")
            "maintenance" -> Triple("🔧", "وضع الصيانة",      "يجري تحديث النظام الآن")
            else          -> Triple("⏸️", "النظام متوقف",    "إيقاف مؤقت من الإدارة")
        }
        val scroll = ScrollView(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, gradColors)
            // -1 is MATCH_PARENT here and below; -2 is WRAP_CONTENT.
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            val p = (20 * dp).toInt()
            setPadding(p, (48*dp).toInt(), p, (24*dp).toInt())
            // A minimum height of the full screen lets CENTER gravity centre a short card
            // vertically, while a tall one still scrolls.
            minimumHeight = resources.displayMetrics.heightPixels
        }
        val card = CardView(this).apply {
            radius = 32 * dp; cardElevation = 32 * dp
            setCardBackgroundColor(Color.parseColor("#FFFFFF"))
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }

        val cardContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The header gradient runs from the lighter colour to the darker one, top-left to
        // bottom-right.
        val headerBg = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(headerLight, headerColor)
        )
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            background  = headerBg
            val hp = (24 * dp).toInt()
            setPadding(hp, (36*dp).toInt(), hp, hp)
        }
        header.addView(TextView(this).apply {
            text = icon; textSize = 56f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(0, 0, 0, (16*dp).toInt())
            }
        })

        // Thin translucent white rule, 80dp wide and 2dp tall, centred between the icon and the
        // title.
        header.addView(View(this).apply {
            setBackgroundColor(Color.argb(60, 255, 255, 255))
            layoutParams = LinearLayout.LayoutParams((80*dp).toInt(), (2*dp).toInt()).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, 0, 0, (16*dp).toInt())
            }
        })

        header.addView(TextView(this).apply {
            text      = title
            textSize  = 22f
            setTextColor(Color.WHITE)
            typeface  = tfBlack
            gravity   = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(0, 0, 0, (8*dp).toInt())
            }
        })

        header.addView(TextView(this).apply {
            text      = subtitle
            textSize  = 13f
            setTextColor(Color.argb(200, 255, 255, 255))
            typeface  = tfReg
            gravity   = Gravity.CENTER
        })

        // Pill-shaped type badge: wrap-content size with a 20dp corner radius on a translucent
        // white fill.
        header.addView(TextView(this).apply {
            text = when (type) {
                "security"    -> "🛡️ إجراء أمني"
                "financial"   -> "💰 مسألة مالية"
                "maintenance" -> "⚙️ تحديث / صيانة"
                else          -> "⏸️ إيقاف مؤقت"
            }
            textSize    = 12f
            setTextColor(Color.WHITE)
            typeface    = tfBold
            val bp = (6*dp).toInt()
            setPadding((16*dp).toInt(), bp, (16*dp).toInt(), bp)
            background  = GradientDrawable().apply {
                setColor(Color.argb(50, 255, 255, 255))
                setCornerRadius(20 * dp)
            }
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                gravity  = Gravity.CENTER
                setMargins(0, (12*dp).toInt(), 0, 0)
            }
        })

        cardContent.addView(header)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val bp = (20*dp).toInt()
            setPadding(bp, bp, bp, bp)
        }

        // A non-empty server reason replaces the default paragraph. It therefore appears both here
        // and in the details panel below.
        val (infoIcon, infoTitle, infoText) = when (type) {
            "security" -> Triple(
                "⚠️", "سبب الإيقاف",
                reason.ifEmpty {
                    "تم إيقاف هذا الجهاز من قِبَل المدير."
                }
            )
            "financial" -> Triple(
                "💰", "ما الذي حدث؟",
                reason.ifEmpty {
                    "تم تعليق النظام بسبب مسألة مالية.\n" +
                    "جميع بيانات مركزك محفوظة بأمان ولن تُحذف.\n" +
                    "بمجرد تسوية الأمر سيعود النظام فوراً."
                }
            )
            "maintenance" -> Triple(
                "⚙️", "ماذا يحدث الآن؟",
                reason.ifEmpty {
                    "فريقنا التقني يعمل الآن على تحسين النظام.\n" +
                    "قد تستغرق الصيانة بعض الوقت.\n" +
                    "شكراً لصبرك وتفهّمك."
                }
            )
            else -> Triple(
                "ℹ️", "ملاحظة",
                reason.ifEmpty {
                    "النظام متوقف مؤقتاً لأسباب إدارية.\n" +
                    "تواصل مع مدير النظام لمعرفة المزيد."
                }
            )
        }

        // Background and border hex strings per type. buildInfoBox also uses the border colour to
        // tint the box title.
        body.addView(buildInfoBox(dp, infoIcon, infoTitle, infoText,
            when (type) {
                "security"    -> "#FEF2F2"
                "financial"   -> "#F0FAF4"
                "maintenance" -> "#EFF6FF"
                else          -> "#FEF9F0"
            },
            when (type) {
                "security"    -> "#DC2626"
                "financial"   -> "#15803D"
                "maintenance" -> "#1D4ED8"
                else          -> "#B45309"
            }
        ))
        // The panel appears if at least one value is present, and each row only for its own value.
        // For example, a time without a reason gives a single row.
        if (reason.isNotEmpty() || time.isNotEmpty()) {
            body.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background  = GradientDrawable().apply {
                    setColor(Color.parseColor("#F8FAFC")); setCornerRadius(16 * dp)
                }
                val ip = (14 * dp).toInt()
                setPadding(ip, (12*dp).toInt(), ip, (12*dp).toInt())
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    setMargins(0, 0, 0, (16*dp).toInt())
                }
                if (reason.isNotEmpty()) addView(buildDetailRow(dp,
                    "📋 السبب:", reason))
                if (time.isNotEmpty())   addView(buildDetailRow(dp,
                    "⏰ وقت الإيقاف:", time))
            })
        }
        // Three steps per type, numbered in list order.
        body.addView(buildSteps(dp, when (type) {
            "maintenance" -> listOf(
                "انتظر انتهاء الصيانة — ستعود تلقائياً",
                "استخدم السجلات الورقية مؤقتاً",
                "في الطوارئ تواصل مع مدير النظام"
            )
            "financial" -> listOf(
                "تواصل مع مدير المركز أو الإدارة المالية",
                "استخدم السجلات الورقية مؤقتاً",
                "بعد التسوية سيتم رفع الإيقاف فوراً"
            )
            "security" -> listOf(
                "تواصل مع مدير النظام فوراً",
                "لا تحاول الدخول مرات متعددة",
                "إذا كان حسابك مخترقاً أبلغ المدير فوراً"
            )
            else -> listOf(
                "تواصل مع مدير النظام",
                "استخدم السجلات الورقية مؤقتاً",
                "لا تحاول الدخول مرات متعددة"
            )
        }, accentColor))
        // The toast runs after checkStatus returns. If the check navigated away, finish() has set
        // isFinishing, so the still-locked message shows only when the screen stays, including
        // after a silently failed check.
        body.addView(buildPrimaryBtn(dp, "🔄 تحديث الحالة", accentColor) {
            lifecycleScope.launch {
                checkStatus(type, session)
                if (!isFinishing) {
                    Toast.makeText(this@LockdownActivity,
                        "لازال الإيقاف سارياً", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Unlock is offered only for system lockdowns of maintenance or general type, and only
        // when the stored user has role admin. Device blocks and security or financial locks never
        // show it.
        if (!intent.getBooleanExtra(EXTRA_DEVICE, false) && (type == "maintenance" || type == "general")) {
            val user = session.user
            if (user?.role == "admin") {
                body.addView(buildPrimaryBtn(dp,
                    "🔓 رفع الإيقاف (المدير)", Color.parseColor("#15803D")
                ) {
                    // A confirmation dialog guards the unlock; its cancel button just dismisses
                    // it.
                    AlertDialog.Builder(this)
                        .setTitle("رفع الإيقاف")
                        .setMessage("رفع الإيقاف عن النظام وإعادة الدخول لجميع المستخدمين؟")
                        .setPositiveButton("رفع الإيقاف") { _, _ ->
                            lifecycleScope.launch {
                                try {
                                    // The unlock request carries an empty JSON object as its body.
                                    val resp = ApiClient.get().unlockSystemRaw(JsonObject())
                                    if (resp.isSuccessful) {
                                        Toast.makeText(this@LockdownActivity,
                                            "✅ تم رفع الإيقاف", Toast.LENGTH_SHORT).show()
                                        startActivity(Intent(this@LockdownActivity, MainActivity::class.java).apply {
                                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        })
                                        finish()
                                    } else {
                                        // Reads a message field from the error body JSON. A
                                        // missing field, a non-object body or a parse error yields
                                        // null, and the toast then shows the HTTP code instead,
                                        // for example 403.
                                        val msg = try {
                                            JsonParser().parse(
                                                resp.errorBody()?.string() ?: "{}"
                                            ).asJsonObject.get("message")?.asString
                                        } catch (_: Exception) { null }
                                        Toast.makeText(this@LockdownActivity,
                                            msg ?: "تعذّر رفع الإيقاف (${resp.code()})",
                                            Toast.LENGTH_LONG).show()
                                    }
                                } catch (_: Exception) {
                                    // Thrown network or conversion errors land here rather than in
                                    // the error-reply branch.
                                    Toast.makeText(this@LockdownActivity,
                                        "❌ تعذّر الاتصال بالسيرفر", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .setNegativeButton("إلغاء", null)
                        .show()
                })
            }
        }
        // Offered in every mode and type: it clears a fresh SessionManager's session and replaces
        // the task with LoginActivity.
        body.addView(buildSecondaryBtn(dp, "🚪 تسجيل الخروج") {
            SessionManager(this).logout()
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        })
        body.addView(TextView(this).apply {
            // The center name falls back to the center code when the name is empty.
            text = "🏥 ${session.centerName.ifEmpty { session.centerCode }}"
            textSize = 11f; typeface = tfReg
            setTextColor(Color.parseColor("#94A3B8"))
            gravity = Gravity.CENTER
            setPadding(0, (8*dp).toInt(), 0, 0)
        })

        cardContent.addView(body)
        card.addView(cardContent)
        root.addView(card)
        scroll.addView(root)
        return scroll
    }

    /**
     * Icon beside a column of title and text inside a rounded, bordered box. The stroke width 1.5
     * * dp is truncated, giving 1 px at density 1.0 and 3 px at 2.0.
     */
    private fun buildInfoBox(
        dp      : Float,
        icon    : String, title: String, text: String,
        bgColor : String, borderColor: String
    ) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        background  = GradientDrawable().apply {
            setColor(Color.parseColor(bgColor))
            setStroke((1.5f * dp).toInt(), Color.parseColor(borderColor))
            setCornerRadius(16 * dp)
        }
        val p = (14 * dp).toInt()
        setPadding(p, p, p, p)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(0, 0, 0, (16*dp).toInt())
        }
        addView(TextView(this@LockdownActivity).apply {
            this.text = icon; textSize = 22f
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                setMargins(0, 0, (10*dp).toInt(), 0)
            }
        })
        val col = LinearLayout(this@LockdownActivity).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 gives the column all the space left after the icon, so long
            // text wraps instead of pushing the icon out.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }
        col.addView(TextView(this@LockdownActivity).apply {
            this.text = title; textSize = 14f; typeface = tfBold
            setTextColor(Color.parseColor(borderColor))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(0, 0, 0, (6*dp).toInt())
            }
        })
        col.addView(TextView(this@LockdownActivity).apply {
            this.text = text; textSize = 13f; typeface = tfReg
            setTextColor(Color.parseColor("#444444"))
            // A 1.7 line-spacing multiplier spreads out the multi-line default paragraphs.
            setLineSpacing(0f, 1.7f)
        })
        addView(col)
    }
    /**
     * Bold grey label followed by its value in regular type, with 4dp below each row.
     */
    private fun buildDetailRow(dp: Float, label: String, value: String) =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(0, 0, 0, (4*dp).toInt())
            }
            addView(TextView(this@LockdownActivity).apply {
                text = label; textSize = 12f; typeface = tfBold
                setTextColor(Color.parseColor("#6B7280"))
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    setMargins(0, 0, (8*dp).toInt(), 0)
                }
            })
            addView(TextView(this@LockdownActivity).apply {
                text = value; textSize = 12f; typeface = tfReg
                setTextColor(Color.parseColor("#111827"))
            })
        }
    /**
     * A heading, then one numbered row per step, with a divider between rows.
     */
    private fun buildSteps(dp: Float, steps: List<String>, accentColor: Int) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(0, 0, 0, (16*dp).toInt())
            }
            addView(TextView(this@LockdownActivity).apply {
                text = "⚡ ماذا تفعل الآن؟"; textSize = 13f; typeface = tfBold
                setTextColor(Color.parseColor("#111827"))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    setMargins(0, 0, 0, (10*dp).toInt())
                }
            })
            steps.forEachIndexed { i, step ->
                addView(LinearLayout(this@LockdownActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity     = Gravity.CENTER_VERTICAL
                    val vp = (9*dp).toInt()
                    setPadding(0, vp, 0, vp)
                    addView(TextView(this@LockdownActivity).apply {
                        // Numbers shown are 1-based, derived from the list index.
                        text = (i+1).toString(); textSize = 11f; gravity = Gravity.CENTER
                        setTextColor(Color.WHITE); typeface = tfBold
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL; setColor(accentColor)
                        }
                        // Equal 26dp width and height make the OVAL shape a circle.
                        layoutParams = LinearLayout.LayoutParams((26*dp).toInt(), (26*dp).toInt()).apply {
                            setMargins(0, 0, (12*dp).toInt(), 0)
                        }
                    })
                    addView(TextView(this@LockdownActivity).apply {
                        text = step; textSize = 13f; typeface = tfReg
                        setTextColor(Color.parseColor("#374151"))
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    })
                })
                // Dividers go only between rows. With three steps, indices 0 and 1 each add one
                // and index 2 does not, giving two dividers.
                if (i < steps.size-1) addView(View(this@LockdownActivity).apply {
                    setBackgroundColor(Color.parseColor("#F4F6F9"))
                    // Height 1 here is one pixel, not one dp.
                    layoutParams = LinearLayout.LayoutParams(-1, 1)
                })
            }
        }

    /**
     * Full-width 52dp filled button in the given colour, used for both refresh and unlock.
     */
    private fun buildPrimaryBtn(
        dp: Float, text: String, color: Int, onClick: () -> Unit
    ) = MaterialButton(this).apply {
        this.text = text; textSize = 14f; typeface = tfBold
        setTextColor(Color.WHITE); setBackgroundColor(color)
        cornerRadius = (14*dp).toInt()
        layoutParams = LinearLayout.LayoutParams(-1, (52*dp).toInt()).apply {
            setMargins(0, 0, 0, (8*dp).toInt())
        }
        // Forwards clicks to a plain () -> Unit so callers need not handle the View argument.
        setOnClickListener { onClick() }
    }

    /**
     * Flat grey 48dp button with no bottom margin, placed last among the buttons.
     */
    private fun buildSecondaryBtn(
        dp: Float, text: String, onClick: () -> Unit
    ) = MaterialButton(this).apply {
        this.text = text; textSize = 13f; typeface = tfReg
        setTextColor(Color.parseColor("#6B7280"))
        setBackgroundColor(Color.parseColor("#F1F5F9"))
        cornerRadius = (14*dp).toInt()
        layoutParams = LinearLayout.LayoutParams(-1, (48*dp).toInt()).apply {
            setMargins(0, 0, 0, 0)
        }
        setOnClickListener { onClick() }
    }
    /**
     * The empty override ignores the back key, so the screen cannot be dismissed by going back.
     */
    override fun onBackPressed() {}
}
