/*
 * Classifies a single typed vital-sign reading into one of four levels with a display text,
 * entirely from fixed thresholds in code. evaluate parses the raw string for the chosen field and,
 * for pulse and breathing, picks age-dependent bands from ranges. Every check is an ordered when,
 * so the first matching branch decides the level. colors and icon map a level to display values,
 * so the UI needs only the Level from a Result.
 */
package com.mimetia.sos.utils

import kotlin.ranges.IntRange

/**
 * محرك تحليل القيم الحيوية محليًّا بالكامل.
 *
 * الحدود:
 *  - الضغط Systolic/Diastolic: <90 أو <60 منخفض، 120–129 مرتفع قليلًا، 130–139 أو 80–89 مرحلة 1،
 *    140–180 أو 90–120 مرحلة 2، >180 أو >120 أزمة، وما دون ذلك طبيعي.
 *  - النبض/دقيقة (حسب العمر): رضيع 100–160، أقل من 6 سنوات 80–140، أقل من 13 سنة 70–120، أكبر 60–100؛ <40 أو >150 حرج.
 *  - النَّفَس/دقيقة (حسب العمر): رضيع 30–60، أقل من 6 سنوات 22–40، أقل من 13 سنة 18–30، أكبر 12–20؛ <8 أو >الحد الأعلى+10 حرج.
 *  - الأكسجين: ≥95 طبيعي، أقل من 95 منخفض، ≤90 حرج. أي قيمة >100 = إدخال خاطئ (يُعرض بمستوى حرج).
 *  - الحرارة °م: <35 حرج، <36 منخفض، حتى 37.5 طبيعي، >37.5 مرتفع قليلًا، ≥38 حمّى، ≥40 حرج.
 *  - السكر: <54 حرج منخفض، 54–69 منخفض، 70–140 طبيعي، >140 مرتفع قليلًا، 200–299 عالي، ≥300 حرج.
 */
object VitalsRules {

    enum class Level { OK, HIGH, LOW, CRIT }

    data class Result(val level: Level, val text: String)

    /**
     * Returns the pulse band, the breathing band and an age tag. A null age or an age of 13 or
     * more takes the last branch, so the tag is null and no suffix is added later; for example,
     * age 0.5 gives 100..160 and 30..60.
     */
    private fun ranges(age: Double?): Triple<IntRange, IntRange, String?> = when {
        age != null && age < 1.0  -> Triple(100..160, 30..60, Tr.t("رضيع"))
        age != null && age < 6.0  -> Triple(80..140,  22..40, Tr.t("طفل"))
        age != null && age < 13.0 -> Triple(70..120,  18..30, Tr.t("طفل"))
        else                      -> Triple(60..100,  12..20, null)
    }

    /**
     * Crisis is tested before low, so 200/50 is CRIT, and low is tested before stage 2, so 85/95
     * is LOW rather than HIGH.
     */
    private fun bp(s: Int, d: Int): Result = when {
        s > 180 || d > 120 -> Result(Level.CRIT, Tr.t("ضغط عالي جدًا (أزمة)"))
        s < 90  || d < 60  -> Result(Level.LOW,  Tr.t("ضغط منخفض"))
        s >= 140 || d >= 90 -> Result(Level.HIGH, Tr.t("ضغط عالي (مرحلة 2)"))
        s >= 130 || d >= 80 -> Result(Level.HIGH, Tr.t("ضغط عالي (مرحلة 1)"))
        s >= 120            -> Result(Level.HIGH, Tr.t("ضغط مرتفع قليلًا"))
        else                -> Result(Level.OK,   Tr.t("طبيعي"))
    }

    /** يقيّم قيمة واحدة. field ∈ {bp,temp,pulse,breath,oxygen,sugar}. يُرجع null عند الفراغ. */
    fun evaluate(field: String, raw: String, age: Double?): Result? {
        // Blank or whitespace-only input yields null rather than a level, so callers can treat it
        // as not entered.
        val s = raw.trim()
        if (s.isEmpty()) return null
        val (pulseR, breathR, ageTag) = ranges(age)
        val ageSuffix = if (ageTag != null) " ($ageTag)" else ""
        when (field) {
            "bp" -> {
                // find searches anywhere in the text, so surrounding words or units are ignored;
                // the two numbers may be split by a slash, backslash or hyphen, and a string
                // without such a pair returns null.
                val m = Regex("""(\d{2,3})\s*[/\\\-]\s*(\d{2,3})""").find(s) ?: return null
                val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
                // لو المستخدم كتب الأصغر أولاً (مثل 80/120) فالقيم معكوسة؛ صَحّحها وحذّر
                // بدل ما يُفسَّر بصمت.
                if (b > a) {
                    // The arguments are swapped: 80/120 becomes bp(120, 80), which is stage 1
                    // because the diastolic value is at least 80, and the warning is appended to
                    // the text.
                    val r = bp(b, a)
                    return r.copy(text = r.text + Tr.t(" — تحقق: الرقم الثاني أكبر من الأول"))
                }
                return bp(a, b)
            }
            "oxygen" -> {
                val n = s.toDoubleOrNull() ?: return null
                // Anything over 100 is caught before the range checks, so 101 reports CRIT with
                // its own text.
                if (n > 100) return Result(Level.CRIT, Tr.t("قيمة غير صحيحة (أكثر من 100%)"))
                return when {
                    // The bound is inclusive, so exactly 90 is CRIT and 94.9 is LOW.
                    n <= 90  -> Result(Level.CRIT, Tr.t("أكسجين منخفض جدًا"))
                    n < 95   -> Result(Level.LOW,  Tr.t("أكسجين منخفض"))
                    else     -> Result(Level.OK,   Tr.t("طبيعي"))
                }
            }
            "temp" -> {
                val n = s.toDoubleOrNull() ?: return null
                return when {
                    n < 35   -> Result(Level.CRIT, Tr.t("انخفاض حرارة خطير"))
                    n < 36   -> Result(Level.LOW,  Tr.t("حرارة منخفضة"))
                    // The 40 check must precede the 38 check, or 41 would be reported only as
                    // fever; 37.5 itself is OK.
                    n >= 40  -> Result(Level.CRIT, Tr.t("حرارة عالية جدًا"))
                    n >= 38  -> Result(Level.HIGH, Tr.t("حرارة عالية (حمّى)"))
                    n > 37.5 -> Result(Level.HIGH, Tr.t("حرارة مرتفعة قليلًا"))
                    else     -> Result(Level.OK,   Tr.t("طبيعي"))
                }
            }
            "pulse" -> {
                val n = s.toDoubleOrNull() ?: return null
                return when {
                    // Fixed limits apply before the age band. At age 3 (80..140), 75 is LOW, 145
                    // is HIGH and 155 is CRIT.
                    n < 40 || n > 150 -> Result(Level.CRIT, Tr.t(if (n < 40) "نبض منخفض جدًا" else "نبض عالي جدًا") + ageSuffix)
                    n < pulseR.first  -> Result(Level.LOW,  Tr.t("نبض منخفض (بطء)" + ageSuffix))
                    n > pulseR.last   -> Result(Level.HIGH, Tr.t("نبض عالي (تسارع)" + ageSuffix))
                    else              -> Result(Level.OK,   Tr.t("طبيعي" + ageSuffix))
                }
            }
            "breath" -> {
                val n = s.toDoubleOrNull() ?: return null
                return when {
                    // The critical upper limit follows the band, giving 30 for adults and 70 for
                    // infants.
                    n < 8 || n > breathR.last + 10 -> Result(Level.CRIT, Tr.t(if (n < 8) "تنفس منخفض جدًا" else "تنفس عالي جدًا") + ageSuffix)
                    n < breathR.first -> Result(Level.LOW,  Tr.t("تنفس منخفض (بطء)" + ageSuffix))
                    n > breathR.last  -> Result(Level.HIGH, Tr.t("تنفس عالي (سريع)" + ageSuffix))
                    else              -> Result(Level.OK,   Tr.t("طبيعي" + ageSuffix))
                }
            }
            "sugar" -> {
                // قبول "5.6 mmol/L" أو "101 mg/dL" بحذف كل ما ليس رقمًا أو نقطة
                val v = s.replace(Regex("[^\\d.]"), "").toDoubleOrNull() ?: return null
                val n = if (s.contains("mmol", ignoreCase = true)) v * 18.0 else v
                // Digits from "5.6 mmol/L" become 5.6, which is converted to mg/dL before these
                // same thresholds.
                return when {
                    n < 54  -> Result(Level.CRIT, Tr.t("سكر منخفض جدًا"))
                    n < 70  -> Result(Level.LOW,  Tr.t("سكر منخفض"))
                    n >= 300 -> Result(Level.CRIT, Tr.t("سكر عالي جدًا"))
                    n >= 200 -> Result(Level.HIGH, Tr.t("سكر عالي"))
                    n >  140 -> Result(Level.HIGH, Tr.t("سكر مرتفع قليلًا"))
                    else     -> Result(Level.OK,   Tr.t("طبيعي"))
                }
            }
        }
        // Reached only for an unrecognised field name.
        return null
    }

    fun colors(l: Level): Pair<Int, Int> = when (l) {
        // The literals exceed Int range as Long values, so toInt() keeps their 32 bits as a signed
        // Int.
        Level.OK   -> Pair(0xFFD1E7DD.toInt(), 0xFF0A3622.toInt())
        Level.HIGH -> Pair(0xFFFFE5D0.toInt(), 0xFF8A3B00.toInt())
        Level.LOW  -> Pair(0xFFCFE2FF.toInt(), 0xFF052C65.toInt())
        Level.CRIT -> Pair(0xFFF8D7DA.toInt(), 0xFF842029.toInt())
    }

    fun icon(l: Level): String = when (l) {
        Level.OK   -> "✓"
        Level.HIGH -> "▲"
        Level.LOW  -> "▼"
        Level.CRIT -> "⚠"
    }
}
