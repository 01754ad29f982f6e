/*
 * Builds, entirely in code, the full-screen screen shown once a subscription has ended, and picks
 * its content by whether the signed-in user is an admin. onCreate loads three typefaces into
 * fields, reads the end date and day count from the launching intent, and hands them with the
 * session to buildUI. buildUI nests a scroll view, a root column, a card, and a column holding the
 * header and body, and it calls the small builders for the header, boxes and permission rows. The
 * typefaces must be assigned before buildUI runs because every builder reads them. Back presses
 * are swallowed, so the screen is left only through its buttons.
 */
package com.mimetia.sos.ui.screens

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.toColorInt

import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.utils.SessionManager

/**
 * عند انتهاء الاشتراك:
 *  - admin/owner  → رسالة انتهاء + طريقة التجديد/التواصل + زر خروج
 *  - employee     → رسالة بسيطة + ما يمكنه فعله + زر تسجيل حالة + زر خروج
 */
class SubscriptionExpiredActivity : AppCompatActivity() {

    /**
     * Keys of the intent extras read in onCreate. The header negates the days value, so a caller
     * passing -5 gets "5" shown as the days since expiry.
     */
    companion object {
        const val EXTRA_END_DATE  = "end_date"
        const val EXTRA_DAYS_LEFT = "days_left"
    }

    /**
     * These are assigned in onCreate before any view is built. Reading one earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var tfBlack: Typeface
    private lateinit var tfBold: Typeface
    private lateinit var tfReg: Typeface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With a transparent status bar and the layout-fullscreen flag, the gradient draws behind
        // the status bar. The root's larger top padding keeps the card below it.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // الخطوط مع بديل افتراضي عند تعذّر التحميل
        tfBlack = ResourcesCompat.getFont(this, R.font.cairo_black) ?: Typeface.DEFAULT_BOLD
        tfBold  = ResourcesCompat.getFont(this, R.font.cairo_bold) ?: Typeface.DEFAULT_BOLD
        tfReg   = ResourcesCompat.getFont(this, R.font.cairo_regular) ?: Typeface.DEFAULT

        // A missing end date becomes an empty string, which the header shows as "not activated". A
        // missing days count defaults to 0.
        val endDate  = intent.getStringExtra(EXTRA_END_DATE) ?: ""
        val daysLeft = intent.getIntExtra(EXTRA_DAYS_LEFT, 0)
        val session  = SessionManager(this)
        // This is true only when a session user exists and its flag is true. With no user in the
        // session, the employee layout is shown.
        val isAdmin  = session.user?.isAdmin == true

        setContentView(buildUI(endDate, daysLeft, isAdmin, session))
    }

    // منع الرجوع
    override fun onBackPressed() { /* لا شيء */ }

    // ══════════════════════════════════════════
    // بناء الواجهة
    // ══════════════════════════════════════════
    private fun buildUI(
        endDate: String, daysLeft: Int, isAdmin: Boolean, session: SessionManager
    ): ScrollView {
        // Density converts dp to pixels for every size below. For example, at density 2.75, 20dp
        // gives 55px, and toInt truncates any fraction.
        val dp = resources.displayMetrics.density

        val scroll = ScrollView(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf("#1a0a0a".toColorInt(), "#4a1010".toColorInt())
            )
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setPadding((20 * dp).toInt(), (48 * dp).toInt(), (20 * dp).toInt(), (24 * dp).toInt())
            // Setting the minimum height to the screen height lets Gravity.CENTER centre a short
            // card vertically. Taller content simply scrolls inside the ScrollView.
            minimumHeight = resources.displayMetrics.heightPixels
        }

        val card = CardView(this).apply {
            radius            = 32f * dp
            cardElevation     = 32f * dp
            setCardBackgroundColor("#FFFFFF".toColorInt())
            layoutParams      = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // ── Header ────────────────────────────────
        col.addView(buildHeader(dp, endDate, daysLeft))

        // ── Body ──────────────────────────────────
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }

        // Admins get two informational boxes and no action besides logout. Everyone else gets a
        // greeting, a list of what they can and cannot do, and a button to register a case.
        if (isAdmin) {
            // ✅ Admin/Owner: رسالة الانتهاء وطريقة التجديد
            body.addView(buildBox(dp, "#FEF9F0", "#F59E0B",
                "⚠️ انتهى اشتراك مركزك",
                "للاستمرار في استخدام النظام الكامل، يرجى التواصل مع الإدارة لتجديد الاشتراك.\nجميع بيانات مركزك محفوظة ولن تُحذف."))

            body.addView(buildBox(dp, "#F0F4FF", "#1D4ED8",
                "📞 للتجديد تواصل مع الإدارة",
                "تواصل مع مدير النظام لتجديد اشتراك مركزك وإعادة تفعيل الخدمة."))
        } else {
            // ✅ Employee: رسالة بسيطة — لا معلومات إدارية
            body.addView(TextView(this).apply {
                // If there is no user or no display name, the greeting line reads with an empty
                // name rather than failing.
                text         = "مرحباً ${session.user?.displayName ?: ""}،\n" +
                               "انتهى اشتراك المركز لكن يمكنك الاستمرار في تسجيل الحالات."
                textSize     = 13f
                typeface     = tfReg
                setTextColor("#555555".toColorInt())
                setLineSpacing(0f, 1.6f)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, (16 * dp).toInt()) }
            })

            // ما يمكنك فعله
            val permBox = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background  = GradientDrawable().apply {
                    setColor("#F0FAF4".toColorInt())
                    setStroke((1.5f * dp).toInt(), "#15803D".toColorInt())
                    cornerRadius = 16f * dp
                }
                setPadding((16 * dp).toInt(), (14 * dp).toInt(), (16 * dp).toInt(), (14 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, (12 * dp).toInt()) }
            }
            permBox.addView(TextView(this).apply {
                text         = "✅ ما يمكنك فعله الآن"
                textSize     = 14f
                typeface     = tfBold
                setTextColor("#065F46".toColorInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, (10 * dp).toInt()) }
            })
            // Allowed actions use dark text without a strike. They pass limited = false to
            // buildPermRow.
            for (item in listOf(
                "✅  تسجيل حالات مرضى جديدة",
                "✅  طباعة الفواتير الخاصة بك"
            )) permBox.addView(buildPermRow(dp, item, "#111827", false))
            // Denied actions pass limited = true, so they are drawn grey and struck through.
            for (item in listOf(
                "❌  عرض التقارير والمحاسبة",
                "❌  إدارة المستخدمين والإعدادات",
                "❌  الاطلاع على بيانات المرضى القديمة"
            )) permBox.addView(buildPermRow(dp, item, "#94A3B8", true))
            body.addView(permBox)

            // زر تسجيل حالة
            val regBtn = MaterialButton(this).apply {
                text         = "➕ تسجيل حالة جديدة"
                textSize     = 14f
                typeface     = tfBold
                setTextColor(Color.WHITE)
                setBackgroundColor("#15803D".toColorInt())
                cornerRadius = (14 * dp).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (52 * dp).toInt()
                ).apply { setMargins(0, 0, 0, (8 * dp).toInt()) }
                // This opens MainActivity and finishes this screen, so it is no longer in the back
                // stack behind MainActivity.
                setOnClickListener {
                    startActivity(Intent(context, MainActivity::class.java))
                    finish()
                }
            }
            body.addView(regBtn)
        }

        // ── زر الخروج — للجميع ──────────────────
        val logoutBtn = MaterialButton(this).apply {
            text         = "🚪 تسجيل الخروج"
            textSize     = 13f
            typeface     = tfReg
            setTextColor("#6B7280".toColorInt())
            setBackgroundColor("#F1F5F9".toColorInt())
            cornerRadius = (14 * dp).toInt()
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (48 * dp).toInt()
            )
            // The session is cleared first. The flags then replace the whole task with
            // LoginActivity, so Back cannot return to any screen that was opened while logged in.
            setOnClickListener {
                session.logout()
                val intent = Intent(context, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
        body.addView(logoutBtn)

        // The views are attached from the inside out: body into the column, the column into the
        // card, the card into the root, and the root into the scroll view. The scroll view is
        // returned as the content view.
        col.addView(body)
        card.addView(col)
        root.addView(card)
        scroll.addView(root)
        return scroll
    }

    // ── Header ────────────────────────────────
    private fun buildHeader(dp: Float, endDate: String, daysLeft: Int): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            background  = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf("#7B1A1A".toColorInt(), "#DC2626".toColorInt())
            )
            setPadding((24 * dp).toInt(), (36 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())

            // Inside apply on the LinearLayout, `this` is the layout and not a Context, so the
            // activity has to be named explicitly.
            addView(TextView(this@SubscriptionExpiredActivity).apply {
                text     = "🔒"; textSize = 56f; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(0, 0, 0, (12 * dp).toInt()) }
            })
            addView(View(this@SubscriptionExpiredActivity).apply {
                // An alpha of 60 out of 255 gives a faint translucent white line. It is 80dp wide
                // and centred horizontally.
                setBackgroundColor(Color.argb(60, 255, 255, 255))
                layoutParams = LinearLayout.LayoutParams((80 * dp).toInt(), (2 * dp).toInt())
                    .apply { gravity = Gravity.CENTER_HORIZONTAL; setMargins(0, 0, 0, (14 * dp).toInt()) }
            })
            addView(TextView(this@SubscriptionExpiredActivity).apply {
                text = "انتهى اشتراك المركز"; textSize = 22f; setTextColor(Color.WHITE)
                typeface = tfBlack; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(0, 0, 0, (8 * dp).toInt()) }
            })
            // The subtitle states the days since expiry only when an end date is present. For
            // example, daysLeft = -3 shows 3, while the default of 0 shows 0. With no end date, it
            // shows "not activated" and ignores the days value.
            val sub = if (endDate.isNotEmpty()) {
                val d = daysLeft * -1
                "انتهى بتاريخ $endDate — منذ $d يوم"
            } else "الاشتراك غير مفعّل"
            addView(TextView(this@SubscriptionExpiredActivity).apply {
                text = sub; textSize = 13f
                typeface = tfReg
                setTextColor(Color.argb(200, 255, 255, 255)); gravity = Gravity.CENTER
            })
        }

    /**
     * Builds a rounded, bordered box with a title and body text. The border colour is reused as
     * the title colour, and a 12dp bottom margin spaces the stacked boxes.
     */
    private fun buildBox(
        dp: Float, bgColor: String, bdColor: String, title: String, body: String
    ): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background  = GradientDrawable().apply {
            setColor(bgColor.toColorInt())
            setStroke((1.5f * dp).toInt(), bdColor.toColorInt())
            cornerRadius = 16f * dp
        }
        setPadding((14 * dp).toInt(), (14 * dp).toInt(), (14 * dp).toInt(), (14 * dp).toInt())
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, 0, 0, (12 * dp).toInt()) }
        // `context` here is the box's own context, which is this activity, so it is used in place
        // of this@SubscriptionExpiredActivity.
        addView(TextView(context).apply {
            text = title; textSize = 14f
            typeface = tfBold
            setTextColor(bdColor.toColorInt()); layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, (6 * dp).toInt()) }
        })
        addView(TextView(context).apply {
            text = body; textSize = 13f
            typeface = tfReg
            // A line-spacing multiplier of 1.7 keeps multi-line Arabic body text readable, and the
            // body's "\n" splits it into paragraphs.
            setTextColor("#444444".toColorInt()); setLineSpacing(0f, 1.7f)
        })
    }

    /**
     * Builds one permission line in the given colour. When limited is true, a strikethrough marks
     * the action as unavailable.
     */
    private fun buildPermRow(dp: Float, text: String, color: String, limited: Boolean): TextView =
        TextView(this).apply {
            this.text = text; textSize = 13f
            typeface  = tfReg
            setTextColor(color.toColorInt())
            // OR-ing the strike flag into the current paintFlags keeps any flags the TextView
            // already set, such as anti-aliasing.
            if (limited) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, (6 * dp).toInt()) }
        }
}
