/*
 * Shows one patient's medical profile. It reads the profile id from its arguments, loads the
 * profile over the API in a coroutine tied to the view lifecycle, and then builds every section in
 * code inside the shared form layout, whose save button it hides. buildUI stacks a hero header and
 * several cards, and fills them through the small view helpers. All of these read the Cairo
 * typefaces, which are set only in onViewCreated, so they must run after it. Saving in the edit
 * dialog replaces this screen with a fresh instance, so the profile is fetched again.
 */
package com.mimetia.sos.ui.screens

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.ProfileResult
import com.mimetia.sos.utils.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// شاشة تفاصيل البروفايل الطبي
// ─────────────────────────────────────────────────────────────────────────────
class ProfileDetailFragment : Fragment() {

    /**
     * Id of the profile to display. It is 0 when no id argument was passed.
     */
    private var profileId: Int = 0
    /**
     * These typefaces are lateinit and are assigned only in onViewCreated. Calling any helper or
     * addSectionTitle before that throws UninitializedPropertyAccessException.
     */
    private lateinit var tfBlack: Typeface
    private lateinit var tfBold:  Typeface
    private lateinit var tfReg:   Typeface

    companion object {
        /**
         * Stores the id under the key "id", the same key onCreate reads back. Passing it through
         * arguments lets the id survive fragment recreation, which a constructor parameter would
         * not.
         */
        fun newInstance(id: Int) = ProfileDetailFragment().apply {
            arguments = Bundle().also { it.putInt("id", id) }
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Falls back to 0 in two cases: when arguments is null (through the elvis), and when the
        // key is absent (through getInt's default).
        profileId = arguments?.getInt("id") ?: 0
    }
    override fun onCreateView(inf: LayoutInflater, c: ViewGroup?, b: Bundle?): View =
        inf.inflate(R.layout.fragment_form, c, false)

    override fun onViewCreated(view: View, sv: Bundle?) {
        // خطوط Cairo
        tfBlack = ResourcesCompat.getFont(requireContext(), R.font.cairo_black) ?: Typeface.DEFAULT_BOLD
        // Each font falls back to a platform default when ResourcesCompat returns null, so all
        // three lateinit fields are always assigned here.
        tfBold  = ResourcesCompat.getFont(requireContext(), R.font.cairo_bold)  ?: Typeface.DEFAULT_BOLD
        tfReg   = ResourcesCompat.getFont(requireContext(), R.font.cairo_regular) ?: Typeface.DEFAULT

        view.findViewById<TextView>(R.id.tvFormTitle).apply {
            text = "بطاقة المريض"
            typeface = tfBold
        }
        // Back goes through the activity's dispatcher, so any registered back callbacks run before
        // the default handling.
        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        // Edits on this screen go through the dialog, so the layout's save button is hidden.
        view.findViewById<MaterialButton>(R.id.btnSave).visibility = View.GONE

        val container = view.findViewById<LinearLayout>(R.id.formContainer)
        val pb        = view.findViewById<ProgressBar>(R.id.progressForm)
        // The spinner is shown before the request starts and hidden again on both the success path
        // and the error path below.
        pb.visibility = View.VISIBLE

        // Running on the view lifecycle scope means the request is cancelled when the view is
        // destroyed. The container and spinner are therefore not touched after that.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The first call passes an empty string and searches the returned list for this
                // id. Only when that finds nothing, or the body is null, a second call passes the
                // id as text and keeps the element whose id matches. If both come back empty, p is
                // null and the not-found message is shown.
                val p = (ApiClient.get().getProfiles("").body()?.find { it.id == profileId })
                    ?: ApiClient.get().getProfiles(profileId.toString()).body()?.find { it.id == profileId }
                pb.visibility = View.GONE
                // return@launch ends only the coroutine, after a single centred message has been
                // added to the container.
                if (p == null) { addSectionTitle(container, "لم يتم العثور على السجل"); return@launch }
                buildUI(container, p)
            } catch (e: Exception) {
                // Cancellation is rethrown so that destroying the view ends the coroutine quietly
                // instead of showing the load error.
                if (e is CancellationException) throw e
                pb.visibility = View.GONE
                addSectionTitle(container, "خطأ في التحميل")
            }
        }
    }

    // ── بناء الواجهة ─────────────────────────────────────────────────────────
    private fun buildUI(c: LinearLayout, p: ProfileResult) {
        // Appends, in order: the hero header, the personal card, the medical card, the optional
        // trips card, the edit button and the admin-only invoices button. Nothing is cleared
        // first, so each call adds a full new set of views.
        val ctx      = requireContext()
        // Density converts dp to pixels. For example, with a density of 2.0, 20*dp gives 40 px,
        // and toInt drops any fraction.
        val dp       = resources.displayMetrics.density
        val user     = SessionManager(ctx).user
        // A null session user counts as not admin, so the invoices button stays hidden.
        val isAdmin  = user?.isAdmin == true

        // ════════════════════════════════════════════════════════════════════
        // 1️⃣  Hero Header — أفاتار + اسم + badges
        // ════════════════════════════════════════════════════════════════════
        val hero = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The two colours run diagonally from top-left to bottom-right behind the whole
            // header.
            background  = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    Color.parseColor("#0F1D45"),
                    Color.parseColor("#1E3A8A")
                )
            )
            setPadding((20*dp).toInt(), (28*dp).toInt(), (20*dp).toInt(), (20*dp).toInt())
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, (12*dp).toInt())
            }
        }

        // Row: avatar + name
        val heroRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
        }

        // Avatar circle
        val avatar = TextView(ctx).apply {
            // Only the exact string "female" picks the female symbol and the pink circle. Any
            // other value, including an empty one, gets the male symbol and blue, while the grid
            // below shows a dash for anything other than male or female.
            text      = if (p.gender == "female") "♀" else "♂"
            textSize  = 26f
            setTextColor(Color.WHITE)
            gravity   = Gravity.CENTER
            typeface  = tfBold
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(if (p.gender == "female") "#E91E8C" else "#1D4ED8"))
            }
            // A fixed 60 by 60 dp size with an oval background gives a circle. The 16 dp end
            // margin separates it from the name column.
            layoutParams = LinearLayout.LayoutParams((60*dp).toInt(), (60*dp).toInt()).apply {
                setMargins(0, 0, (16*dp).toInt(), 0)
            }
        }
        heroRow.addView(avatar)

        // Name + sub
        val nameCol = LinearLayout(ctx).apply {
            orientation  = LinearLayout.VERTICAL
            // Width 0 with weight 1 gives the name column all the width left after the avatar and
            // its margin.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        nameCol.addView(TextView(ctx).apply {
            text      = p.label
            textSize  = 20f
            setTextColor(Color.WHITE)
            typeface  = tfBlack
        })
        // The id line is added only when the id number is non-empty, so the column may hold just
        // the name.
        if (p.idNumber.isNotEmpty()) nameCol.addView(TextView(ctx).apply {
            text      = "🪪 ${p.idNumber}"
            textSize  = 12f
            setTextColor(Color.parseColor("#B0C4DE"))
            typeface  = tfReg
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, (4*dp).toInt(), 0, 0)
            }
        })
        heroRow.addView(nameCol)
        hero.addView(heroRow)

        // divider
        hero.addView(View(ctx).apply {
            setBackgroundColor(Color.argb(40, 255, 255, 255))
            // The line is exactly 1 px high, not scaled by density, and drawn in white at alpha 40
            // of 255 so it appears faint.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                setMargins(0, (16*dp).toInt(), 0, (14*dp).toInt())
            }
        })

        // Badge row
        val badgeRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
        }
        // Each badge is optional, so the row can end up empty. Badges appear in insertion order:
        // blood type, then allergy, then trips.
        if (p.bloodType.isNotEmpty())
            badgeRow.addView(heroBadge(ctx, dp, "🩸 ${p.bloodType}", "#FDECEA", "#E53935"))
        // The allergy badge is skipped both for an empty string and for the literal text that the
        // medical card shows when allergies are empty. Data holding that text therefore does not
        // raise a warning badge.
        if (p.allergies.isNotEmpty() && p.allergies != "لا يوجد")
            badgeRow.addView(heroBadge(ctx, dp, "⚠️ حساسية", "#FFF8E1", "#B45309"))
        if (p.tripsCount > 0)
            badgeRow.addView(heroBadge(ctx, dp, "🚑 ${p.tripsCount} رحلة", "#E3F2FD", "#1D4ED8"))
        hero.addView(badgeRow)

        c.addView(hero)

        // ════════════════════════════════════════════════════════════════════
        // 2️⃣  البيانات الشخصية — grid 2 أعمدة
        // ════════════════════════════════════════════════════════════════════
        c.addView(buildCard(ctx, dp, "👤 البيانات الشخصية") { card ->
            // grid من فيلدين في كل صف
            val fields = listOf(
                Pair("العمر",       if (p.age.isNotEmpty()) "${p.age} سنة" else "—"),
                Pair("الجنس",       when(p.gender){"male"->"ذكر";"female"->"أنثى";else->"—"}),
                Pair("فصيلة الدم", if(p.bloodType.isEmpty())"—" else p.bloodType),
                Pair("الهاتف",      if(p.phone.isNotEmpty())p.phone else "—")
            )
            val grid = LinearLayout(ctx).apply {
                orientation  = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
            val col1 = LinearLayout(ctx).apply {
                orientation  = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            val col2 = LinearLayout(ctx).apply {
                orientation  = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            // Even indices go to the first column and odd indices to the second. The four fields
            // therefore form two rows: age beside gender, and blood type beside phone.
            fields.forEachIndexed { i, (lbl,v) ->
                val fi = fieldItem(ctx, dp, lbl, v)
                if (i % 2 == 0) col1.addView(fi) else col2.addView(fi)
            }
            grid.addView(col1); grid.addView(col2)
            card.addView(grid)
            // العنوان في صف منفصل
            if (p.address.isNotEmpty()) {
                // The address gets its own full-width row after a divider. Both the divider and
                // the row are skipped when the address is empty.
                card.addView(divider(ctx, dp))
                card.addView(infoRow(ctx, dp, "📍 العنوان", p.address))
            }
        })

        // ════════════════════════════════════════════════════════════════════
        // 3️⃣  التاريخ الطبي
        // ════════════════════════════════════════════════════════════════════
        c.addView(buildCard(ctx, dp, "🩺 التاريخ الطبي") { card ->
            card.addView(medBox(ctx, dp, "⚠️ الحساسية",
                if(p.allergies.isEmpty())"لا يوجد" else p.allergies,
                "#FDECEA", "#DC2626"))
            // Allergies and chronic diseases always appear, with a fallback text when empty, while
            // the medications box appears only when medications are present.
            card.addView(medBox(ctx, dp, "🫀 أمراض مزمنة",
                if(p.chronicDiseases.isNotEmpty())p.chronicDiseases else "لا يوجد",
                "#FFF3E0", "#B45309"))
            if (p.medications.isNotEmpty())
                card.addView(medBox(ctx, dp, "💊 الأدوية الدائمة",
                    p.medications, "#E7F5EC", "#15803D"))
        })

        // ════════════════════════════════════════════════════════════════════
        // 4️⃣  الرحلات (إذا وجدت)
        // ════════════════════════════════════════════════════════════════════
        if (p.tripsCount > 0) {
            // The trips card exists only when tripsCount is positive, the same condition as the
            // trips badge in the header.
            c.addView(buildCard(ctx, dp, "🚑 الرحلات") { card ->
                card.addView(LinearLayout(ctx).apply {
                    orientation  = LinearLayout.HORIZONTAL
                    gravity      = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        setMargins(0, (4*dp).toInt(), 0, 0)
                    }
                    // Each stat box has weight 1, so a single box fills the row and two boxes
                    // split it evenly.
                    addView(statBox(ctx, dp, "${p.tripsCount}", "إجمالي الرحلات", "#E3F2FD", "#1D4ED8"))
                    if (p.lastTrip.isNotEmpty())
                        addView(statBox(ctx, dp, p.lastTrip, "آخر رحلة", "#E7F5EC", "#15803D"))
                })
            })
        }

        // ════════════════════════════════════════════════════════════════════
        // 5️⃣  زر تعديل السجل الطبي
        // ════════════════════════════════════════════════════════════════════
        c.addView(MaterialButton(ctx).apply {
            text          = "✏️ تعديل التاريخ الطبي"
            textSize      = 14f
            typeface      = tfBold
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1E3A8A"))
            cornerRadius  = (16*dp).toInt()
            layoutParams  = LinearLayout.LayoutParams(MATCH_PARENT, (52*dp).toInt()).apply {
                setMargins(0, (8*dp).toInt(), 0, (8*dp).toInt())
            }
            // The dialog receives the profile as loaded, so its fields start from the values shown
            // on screen.
            setOnClickListener { showEditMedicalDialog(p) }
        })

        // ════════════════════════════════════════════════════════════════════
        // 6️⃣  زر الفواتير — للأدمن فقط
        // ════════════════════════════════════════════════════════════════════
        if (isAdmin) {
            c.addView(MaterialButton(ctx).apply {
                text         = "🧾 عرض جميع الفواتير"
                textSize     = 14f
                typeface     = tfBold
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#1E3A8A"))
                cornerRadius = (16*dp).toInt()
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (52*dp).toInt()).apply {
                    setMargins(0, (8*dp).toInt(), 0, (16*dp).toInt())
                }
                // The safe cast means a click does nothing when the host activity is not a
                // MainActivity.
                setOnClickListener {
                    (activity as? MainActivity)?.navigateTo(Screen.INVOICES)
                }
            })
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private fun heroBadge(ctx: android.content.Context, dp: Float,
        text: String, bg: String, tc: String) = TextView(ctx).apply {
        // Colours are hex strings parsed by Color.parseColor, which throws
        // IllegalArgumentException on a malformed string. The 20 dp corner radius rounds this
        // small badge into a pill shape.
        this.text = text; textSize = 11f; typeface = tfBold
        setTextColor(Color.parseColor(tc))
        background = GradientDrawable().apply {
            setColor(Color.parseColor(bg)); cornerRadius = 20*dp
        }
        setPadding((10*dp).toInt(),(4*dp).toInt(),(10*dp).toInt(),(4*dp).toInt())
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            setMargins(0,0,(8*dp).toInt(),0)
        }
    }

    /**
     * Builds a white rounded card with an inner vertical layout. The inner layout gets a header
     * first (a 4 by 20 dp accent bar and the title), and then the caller's lambda adds content
     * below it.
     */
    private fun buildCard(ctx: android.content.Context, dp: Float, title: String,
        build: (LinearLayout) -> Unit) = CardView(ctx).apply {
        radius      = 16*dp
        cardElevation = 4*dp
        setCardBackgroundColor(Color.WHITE)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(0, 0, 0, (12*dp).toInt())
        }
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16*dp).toInt(),(16*dp).toInt(),(16*dp).toInt(),(16*dp).toInt())
        }
        // Card header
        inner.addView(LinearLayout(ctx).apply {
            orientation  = LinearLayout.HORIZONTAL
            gravity      = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0,0,0,(12*dp).toInt())
            }
            addView(View(ctx).apply {
                setBackgroundColor(Color.parseColor("#1D4ED8"))
                layoutParams = LinearLayout.LayoutParams((4*dp).toInt(), (20*dp).toInt()).apply {
                    setMargins(0,0,(10*dp).toInt(),0)
                }
            })
            addView(TextView(ctx).apply {
                text     = title; textSize = 15f
                typeface = tfBold; setTextColor(Color.parseColor("#0F1D45"))
            })
        })
        // build runs after the header has been added, so everything it appends appears below the
        // title. The filled inner layout is attached to the card only afterwards.
        build(inner)
        addView(inner)
    }

    /**
     * Stacks a small grey label over a bold value. The 8 dp end padding keeps the two grid columns
     * apart.
     */
    fun fieldItem(ctx: android.content.Context, dp: Float, lbl: String, v: String) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0,(6*dp).toInt(),(8*dp).toInt(),(10*dp).toInt())
            addView(TextView(ctx).apply {
                text=lbl; textSize=11f; typeface=tfReg; setTextColor(Color.parseColor("#94A3B8"))
            })
            addView(TextView(ctx).apply {
                text=v; textSize=15f; typeface=tfBold; setTextColor(Color.parseColor("#0F1D45"))
            })
        }

    /**
     * The label wraps its own text, and the value takes the remaining width with weight 1. A long
     * value such as an address therefore wraps inside the row rather than pushing the label aside.
     */
    fun infoRow(ctx: android.content.Context, dp: Float, lbl: String, v: String) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, (6*dp).toInt(), 0, 0)
            }
            addView(TextView(ctx).apply {
                text=lbl; textSize=12f; typeface=tfBold; setTextColor(Color.parseColor("#6B7280"))
                layoutParams=LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT).apply {
                    setMargins(0,0,(8*dp).toInt(),0)
                }
            })
            addView(TextView(ctx).apply {
                text=v; textSize=13f; typeface=tfReg; setTextColor(Color.parseColor("#111827"))
                layoutParams=LinearLayout.LayoutParams(0,WRAP_CONTENT,1f)
            })
        }

    /**
     * A tinted rounded box with a coloured label over the value. The caller chooses the background
     * and label colours, and the 8 dp bottom margin spaces stacked boxes.
     */
    private fun medBox(ctx: android.content.Context, dp: Float,
        lbl: String, v: String, bg: String, tc: String) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background  = GradientDrawable().apply { setColor(Color.parseColor(bg)); cornerRadius = 12*dp }
        setPadding((12*dp).toInt(),(10*dp).toInt(),(12*dp).toInt(),(10*dp).toInt())
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(0,0,0,(8*dp).toInt())
        }
        addView(TextView(ctx).apply {
            text=lbl; textSize=11f; typeface=tfBold; setTextColor(Color.parseColor(tc))
            layoutParams=LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply {
                setMargins(0,0,0,(4*dp).toInt())
            }
        })
        addView(TextView(ctx).apply {
            text=v; textSize=14f; typeface=tfReg; setTextColor(Color.parseColor("#1A1A2E"))
            // A line spacing multiplier of 1.5 spreads out values that run over several lines.
            setLineSpacing(0f, 1.5f)
        })
    }

    /**
     * The 8 dp end margin applies to every box, including the last one in the row.
     */
    fun statBox(ctx: android.content.Context, dp: Float,
        value: String, label: String, bg: String, tc: String) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        background  = GradientDrawable().apply { setColor(Color.parseColor(bg)); cornerRadius=14*dp }
        setPadding((16*dp).toInt(),(12*dp).toInt(),(16*dp).toInt(),(12*dp).toInt())
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            setMargins(0,0,(8*dp).toInt(),0)
        }
        addView(TextView(ctx).apply {
            text=value; textSize=22f; typeface=tfBlack
            setTextColor(Color.parseColor(tc)); gravity=Gravity.CENTER
        })
        addView(TextView(ctx).apply {
            text=label; textSize=11f; typeface=tfReg
            setTextColor(Color.parseColor("#6B7280")); gravity=Gravity.CENTER
        })
    }

    /**
     * A one-pixel line with 8 dp above and below, used here between the personal grid and the
     * address row.
     */
    fun divider(ctx: android.content.Context, dp: Float) = View(ctx).apply {
        setBackgroundColor(Color.parseColor("#F1F5F9"))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
            setMargins(0,(8*dp).toInt(),0,(8*dp).toInt())
        }
    }

    /**
     * Shows the not-found and load-error messages. It calls requireContext, and the coroutine that
     * calls it is cancelled together with the view.
     */
    private fun addSectionTitle(c: LinearLayout, text: String) {
        c.addView(TextView(requireContext()).apply {
            this.text     = text
            textSize      = 15f
            typeface      = tfReg
            setTextColor(Color.parseColor("#6B7280"))
            gravity       = Gravity.CENTER
            layoutParams  = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // This top margin is 32 raw pixels, not multiplied by density like the other
                // margins in this class.
                setMargins(0, 32, 0, 0)
            }
        })
    }

    // ── Dialog تعديل السجل ───────────────────────────────────────────────────
    private fun showEditMedicalDialog(p: ProfileResult) {
        // Builds the dialog content in code. The save callback captures the three EditTexts and
        // reads their text only when the user presses save.
        val ctx = requireContext()
        val dp  = resources.displayMetrics.density

        val lay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20*dp).toInt(),(16*dp).toInt(),(20*dp).toInt(),(8*dp).toInt())
        }
        // A local factory for an outlined text field prefilled with the current value. Saving
        // without edits therefore sends the existing text again.
        fun fld(hint: String, v: String) = EditText(ctx).apply {
            this.hint = hint; setText(v); textSize = 14f; typeface = tfReg
            setTextColor(Color.parseColor("#0F1D45"))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F8FAFC"))
                setStroke((1*dp).toInt(), Color.parseColor("#CBD5E1"))
                cornerRadius = 10*dp
            }
            setPadding((12*dp).toInt(),(10*dp).toInt(),(12*dp).toInt(),(10*dp).toInt())
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        fun lbl(t: String) = TextView(ctx).apply {
            text = t; textSize = 12f; typeface = tfBold
            setTextColor(Color.parseColor("#6B7280"))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0,(12*dp).toInt(),0,(4*dp).toInt())
            }
        }

        lay.addView(lbl("⚠️ الحساسية"))
        val etAllergies = fld("مثال: بنسلين, بنيسلين...", p.allergies); lay.addView(etAllergies)
        lay.addView(lbl("🫐 الأمراض المزمنة"))
        val etChronic = fld("مثال: سكري, ضغط...", p.chronicDiseases);  lay.addView(etChronic)
        lay.addView(lbl("💊 الأدوية الدائمة"))
        val etMedications = fld("مثال: ميتفورمين, أسبرين...", p.medications); lay.addView(etMedications)

        // ── خيار: دمج vs استبدال ─────────────────────────────────────────────
        lay.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0,(12*dp).toInt(),0,0)
            }
            // The checkbox is not kept in a variable. The save callback finds it as the first
            // child of lay's last child, so this row must stay the last view added to lay.
            addView(CheckBox(ctx).apply {
                text = "استبدال البيانات بدل الدمج"
                textSize = 12f; typeface = tfReg
                setTextColor(Color.parseColor("#6B7280"))
            })
        })

        // The negative button passes a null listener, which simply dismisses the dialog.
        AlertDialog.Builder(ctx)
            .setTitle("تعديل التاريخ الطبي")
            .setView(lay)
            .setPositiveButton("حفظ") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Each field is trimmed before it is sent. Mode is "replace" only when the
                        // checkbox is found in place and checked, and "merge" otherwise. If lay's
                        // last child is not a LinearLayout, the cast throws, and the generic catch
                        // below shows the connection error toast.
                        val resp = ApiClient.get().updateProfileMedical(p.id, mapOf(
                            "allergies"        to etAllergies.text.toString().trim(),
                            "chronic_diseases" to etChronic.text.toString().trim(),
                            "medications"      to etMedications.text.toString().trim(),
                            "mode"             to if ((lay.getChildAt(lay.childCount-1) as LinearLayout)
                                .getChildAt(0) is CheckBox &&
                                ((lay.getChildAt(lay.childCount-1) as LinearLayout)
                                    .getChildAt(0) as CheckBox).isChecked) "replace" else "merge"
                        ))
                        // On success the screen is rebuilt from a fresh request rather than by
                        // patching the existing views.
                        if (resp.isSuccessful) {
                            Toast.makeText(ctx, "تم الحفظ ✅", Toast.LENGTH_SHORT).show()
                            // popBackStack and the new transaction are both queued and run in
                            // order: the current entry is popped first, then a new instance for
                            // the same id is pushed in its place.
                            parentFragmentManager.popBackStack()
                            parentFragmentManager.beginTransaction()
                                .replace(R.id.fragmentContainer, ProfileDetailFragment.newInstance(p.id))
                                .addToBackStack(null).commit()
                        } else Toast.makeText(ctx, "خطأ في الحفظ", Toast.LENGTH_SHORT).show()
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, "خطأ في الاتصال", Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton("إلغاء", null).show()
    }
}
