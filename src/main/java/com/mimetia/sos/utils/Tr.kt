/*
 * Translates Arabic interface text into the saved display language and switches views to
 * left-to-right layout. init reads the saved language and setLang saves a new one. Both call load
 * for any language other than "ar", which fills table and patterns from assets. t normalizes the
 * input, then tries the shared cache, the dictionary, byPattern and finally the normalized source,
 * and restores the original outer whitespace. applyTree walks a View hierarchy and passes each
 * Arabic text, hint and content description through t. While lang is "ar", every entry point
 * returns early.
 */
package com.mimetia.sos.utils

import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mimetia.sos.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * מנוע תרגום למחרוזות ערביות.
 *
 * - t(s)   : תרגום לפי assets/i18n/<lang>.json ולפי התבניות שב-<lang>_patterns.json;
 *            אם אין תרגום מוחזר המקור המנורמל.
 * - applyTree(root) : מתרגם את הכיתובים של עץ View ומעביר אותו ל-LTR.
 * - applyDirTheme(act) : מחיל את הסגנון LangLtr.
 * - Tr.lang / isEn(): שפת התצוגה.
 */
object Tr {
    private const val PREF = "mimetia_lang"
    private const val KEY = "app_lang"
    /**
     * Set only by init; until then load returns without loading anything.
     */
    private var app: Context? = null
    @Volatile var lang: String = "ar"
        private set

    private var table: Map<String, String> = emptyMap()
    // תבניות עם placeholder {N}: (regex המתאים, מספרי ה-placeholder לפי סדר הקבוצות, תרגום)
    private var patterns: List<Triple<Regex, List<Int>, String>> = emptyList()
    /**
     * Keyed by the normalized source and guarded by synchronized; it is emptied on every setLang
     * call and whenever it grows past 5000 entries.
     */
    private val cache = HashMap<String, String>()
    private val AR = Regex("[\\u0600-\\u06FF]")
    // נרמול: מכווץ כל רצף של רווחים/שורות/טאבים ל-space יחיד.
    private val WS = Regex("\\s+")
    /**
     * For example, " a\n\t b " becomes "a b".
     */
    private fun norm(s: String) = s.replace(WS, " ").trim()
    val isEn get() = lang == "en"

    fun init(ctx: Context) {
        app = ctx.applicationContext
        lang = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "ar") ?: "ar"
        if (lang != "ar") load()
    }

    fun setLang(ctx: Context, code: String) {
        // commit writes synchronously, so the choice is stored before lang changes.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, code).commit()
        lang = code
        // Cached results belong to the previous language and would otherwise be served for the new
        // one.
        synchronized(cache) { cache.clear() }
        if (code != "ar") load()
    }

    private fun load() {
        val a = app ?: return
        // 1) מילון מפתחות מדויק
        try {
            val txt = a.assets.open("i18n/$lang.json").bufferedReader().use { it.readText() }
            val o = JSONObject(txt)
            val m = HashMap<String, String>(o.length() * 2)
            val keys = o.keys()
            // Keys are normalized so they match lookups made with norm; values are kept as
            // written.
            while (keys.hasNext()) { val k = keys.next(); m[norm(k)] = o.getString(k) }
            table = m
        } catch (e: Exception) { table = emptyMap() }
        // 2) תבניות
        try {
            val arr = JSONArray(a.assets.open("i18n/${lang}_patterns.json").bufferedReader().use { it.readText() })
            val phRe = Regex("""\{(\d+)\}""")
            val raw = ArrayList<Pair<Int, Triple<Regex, List<Int>, String>>>()
            for (i in 0 until arr.length()) {
                val row = arr.getJSONArray(i)
                val k = norm(row.getString(0))
                val trans = row.getString(1)
                // בונה regex: הטקסט הקבוע מוסלש וכל placeholder הופך ל-(.+?) non-greedy
                val sb = StringBuilder("^"); var last = 0; val idxs = ArrayList<Int>()
                for (m in phRe.findAll(k)) {
                    sb.append(Regex.escape(k.substring(last, m.range.first)))
                    sb.append("(.+?)"); idxs.add(m.groupValues[1].toInt()); last = m.range.last + 1
                }
                sb.append(Regex.escape(k.substring(last))); sb.append("$")
                // For example, "{1} — {2}" counts 3 literal characters: the two spaces and the
                // dash.
                val literalChars = phRe.replace(k, "").length   // יותר תווים קבועים = תבנית ספציפית יותר → ממוינת קודם
                raw.add(literalChars to Triple(Regex(sb.toString(), RegexOption.DOT_MATCHES_ALL), idxs, trans))
            }
            // The sort is stable, so patterns with the same literal length keep file order, which
            // decides ties in byPattern.
            patterns = raw.sortedByDescending { it.first }.map { it.second }
        } catch (e: Exception) { patterns = emptyList() }
    }

    /** תרגום של מחרוזת. בשפה "ar" או במחרוזת בלי תווים ערביים → מוחזרת כמות שהיא. */
    @JvmStatic
    fun t(s: String?): String {
        if (s == null) return ""
        // Strings without Arabic come back unchanged, not normalized.
        if (lang == "ar" || s.isEmpty() || !AR.containsMatchIn(s)) return s
        val k = norm(s)
        synchronized(cache) { cache[k]?.let { return keepPad(s, it) } }
        // If nothing matches, the result is the normalized source, so inner whitespace still
        // collapses.
        val tr = table[k] ?: byPattern(k, 0) ?: k
        synchronized(cache) { if (cache.size > 5000) cache.clear(); cache[k] = tr }
        return keepPad(s, tr)
    }

    /** כמו t(s), אבל null נשאר null. */
    @JvmStatic
    fun tn(s: String?): String? = if (s != null) t(s) else null

    /** שומר על הרווחים העוטפים של המקור סביב התרגום. */
    private fun keepPad(orig: String, tr: String): String {
        if (tr == orig) return orig
        val lead = orig.length - orig.trimStart().length
        val trail = orig.length - orig.trimEnd().length
        // For example, orig "  مرحبا " with tr "Hello" gives "  Hello ", with two spaces before
        // and one after.
        return orig.substring(0, lead) + tr + orig.substring(orig.length - trail)
    }

    // ספירת תווים ערביים — משמשת לבחירת המועמד שתורגם הכי הרבה.
    private fun arCount(s: String) = AR.findAll(s).count()

    private fun byPattern(k: String, depth: Int): String? {
        // Recursion ends after depth 2, and captures without Arabic need no translation.
        if (depth > 2 || !AR.containsMatchIn(k)) return null
        val cands = ArrayList<String>()
        for ((re, idxs, trans) in patterns) {
            val mt = re.matchEntire(k) ?: continue
            val ph = HashMap<Int, String>()
            var gi = 0
            for (ix in idxs) {
                // gi follows the regex groups in order, while ix is the placeholder number that
                // the group fills.
                var v = mt.groupValues[++gi]
                if (AR.containsMatchIn(v)) {
                    val vk = norm(v)
                    val tv = table[vk] ?: byPattern(vk, depth + 1)
                    // Only the normalized text inside the capture is replaced, so any spacing
                    // around it survives.
                    if (tv != null) v = v.replace(vk, tv)
                }
                ph[ix] = v
            }
            // הצבת הערכים במקום {N} וכיווץ רווחים כפולים בין מילים
            var t = phRe.replace(trans) { m -> ph[m.groupValues[1].toInt()] ?: m.value }
            t = interiorWsRe.replace(t, " ")
            cands.add(t)
        }
        // פיצול לפי " — " או " • " ותרגום כל חלק בנפרד, כשאין מועמד או שאף מועמד לא תורגם במלואו.
        // העומק מוגבל ל-depth<2.
        if (depth < 2 && (k.contains(" — ") || k.contains(" • "))) {
            // Splitting is tried only when there is no candidate or every candidate still contains
            // Arabic.
            val noFullTranslation = cands.isEmpty() || cands.all { arCount(it) > 0 }
            if (noFullTranslation) {
            val parts = ArrayList<String>(); var ai = 0
            // אינדקס זוגי = טקסט, אי-זוגי = מפריד
            for (m in SEG.findAll(k)) { parts.add(k.substring(ai, m.range.first)); parts.add(m.value); ai = m.range.last + 1 }
            parts.add(k.substring(ai))
            val mixed = parts.mapIndexed { i, p ->
                if (i % 2 == 1 || !AR.containsMatchIn(p)) p else {
                    // A segment is looked up exactly as split, without norm.
                    table[p] ?: byPattern(p, depth + 1) ?: p
                }
            }.joinToString("")
            if (mixed != k) cands.add(mixed)
            }
        }
        // בוחרים את המועמד עם הכי מעט תווים ערביים
        return cands.minByOrNull { arCount(it) }
    }

    /**
     * The lookarounds leave leading and trailing spaces untouched.
     */
    private val interiorWsRe = Regex("""(?<=\S) {2,}(?=\S)""")        // רצף של 2+ רווחים בין תווים → רווח אחד
    private val phRe = Regex("""\{(\d+)\}""")
    private val SEG = Regex("( — | • )")

    /** מתרגם עץ היררכי של View (TextView/EditText וכו') + מחיל LTR בשפה זרה. */
    fun applyTree(v: View?) {
        v ?: return
        if (lang == "ar") return
        // Only an explicit RTL direction is changed; other directions are left as they are.
        if (v.layoutDirection == View.LAYOUT_DIRECTION_RTL)
            v.layoutDirection = View.LAYOUT_DIRECTION_LTR
        if (v is TextView) {
            // Spanned text is skipped, because replacing it with a plain string would drop its
            // spans.
            v.text?.let { c -> if (c !is Spanned && AR.containsMatchIn(c)) v.text = t(c.toString()) }
            v.hint?.let { h -> if (AR.containsMatchIn(h)) v.hint = t(h.toString()) }
        }
        v.contentDescription?.let { d -> if (AR.containsMatchIn(d)) v.contentDescription = t(d.toString()) }
        if (v is ViewGroup)
            for (i in 0 until v.childCount) applyTree(v.getChildAt(i))
    }

    /**
     * מחיל את הסגנון LangLtr על ה-theme של ה-Activity בשפה זרה.
     * ב-"ar" לא עושה דבר; שגיאות נבלעות.
     */
    fun applyDirTheme(a: Activity) {
        if (lang == "ar") return
        try { a.theme.applyStyle(R.style.LangLtr, true) } catch (e: Exception) { }
    }

    /** 1 = RTL, 0 = LTR — להגדרת layoutDirection דינמי אם צריך. */
    val dir get() = if (lang == "ar") View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
}
