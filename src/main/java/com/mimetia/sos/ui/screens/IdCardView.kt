/*
 * Paints an employee ID card, front or back, with plain Canvas calls, at a size taken from the
 * screen width. The constructor fixes the center settings, the employee, the accent colour and the
 * side, and onDraw hands off to drawFront or drawBack for that side. Three shared Paint objects
 * are reused across every drawing step, so each step sets the colour, size, typeface, alignment or
 * shader it needs and clears the shader afterwards. Photo, logo and QR bitmaps arrive later
 * through setters that trigger a redraw; until then a placeholder is drawn or the element is
 * skipped. Every layout number is a design unit passed through sw.
 */
package com.mimetia.sos.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.mimetia.sos.R
import com.mimetia.sos.data.models.CenterSettings
import com.mimetia.sos.data.models.Employee

@SuppressLint("ViewConstructor", "SetTextI18n")
class IdCardView(context: Context, private val settings: CenterSettings, private val emp: Employee,
    private val cardColor: Int, private val isFront: Boolean) : View(context) {

    /**
     * Card width is 92% of the screen and height is 0.631 of that width. For example, a 1080px
     * screen gives a width of (1080*0.92).toInt() = 993 and a height of (993*0.631).toInt() = 626.
     */
    private val screenW  = resources.displayMetrics.widthPixels
    private val cardWidth  = (screenW * 0.92f).toInt()
    private val cardHeight = (cardWidth * 0.631f).toInt()

    private val darkBg   = Color.parseColor("#0A1628")
    private val white    = Color.WHITE
    private val white200 = Color.argb(200,255,255,255)
    private val white150 = Color.argb(150,255,255,255)
    private val white100 = Color.argb(100,255,255,255)
    private val white50  = Color.argb(50,255,255,255)
    private val white20  = Color.argb(20,255,255,255)

    /**
     * These paints are shared by every step of both draw methods, so a property set in one step
     * carries into the next unless that step overwrites it.
     */
    private val pFill   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pText   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    // Fall back to the default typefaces if the Cairo fonts can't be loaded
    private val tfBlack = try { ResourcesCompat.getFont(context, R.font.cairo_black) ?: Typeface.DEFAULT_BOLD } catch(e: Exception){ Typeface.DEFAULT_BOLD }
    private val tfBold  = try { ResourcesCompat.getFont(context, R.font.cairo_bold)  ?: Typeface.DEFAULT_BOLD } catch(e: Exception){ Typeface.DEFAULT_BOLD }
    private val tfReg   = try { ResourcesCompat.getFont(context, R.font.cairo_regular) ?: Typeface.DEFAULT } catch(e: Exception){ Typeface.DEFAULT }

    /**
     * These stay null until the matching setter runs, and each draw method checks them before use.
     */
    private var empPhoto: Bitmap? = null
    private var logoBitmap: Bitmap? = null
    private var qrBitmap: Bitmap? = null

    /**
     * Converts design units from a 340-unit-wide layout into pixels. With cardWidth 993, sw(14) =
     * 14*993/340 ≈ 40.9px.
     */
    private fun sw(v: Float) = v * cardWidth / 340f
    private fun sw(v: Int) = v.toFloat() * cardWidth / 340f

    /**
     * The measure specs are ignored, so the view always reports the fixed card size whatever room
     * the parent offers.
     */
    override fun onMeasure(wS: Int, hS: Int) { setMeasuredDimension(cardWidth, cardHeight) }
    override fun onDraw(canvas: Canvas) { if (isFront) drawFront(canvas) else drawBack(canvas) }

    private fun drawFront(c: Canvas) {
        val W = cardWidth.toFloat(); val H = cardHeight.toFloat(); val r = sw(14)

        // 1. خلفية رئيسية بتدرج مائل
        pFill.shader = LinearGradient(0f,0f,W,H,
            intArrayOf(darkBg, blend(cardColor, darkBg,0.72f), darkBg),
            floatArrayOf(0f,0.55f,1f), Shader.TileMode.CLAMP)
        // A Paint with a shader draws the shader instead of its colour, so the shader must be
        // cleared before the next solid fill on pFill.
        c.drawRoundRect(0f,0f,W,H,r,r,pFill); pFill.shader = null

        // 2. دوائر زخرفية
        pFill.color = white20
        c.drawCircle(W*0.82f,H*0.18f,sw(65),pFill)
        c.drawCircle(W*0.15f,H*0.85f,sw(45),pFill)

        // 3. شبكة دقيقة
        val pGrid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(12,255,255,255); strokeWidth=sw(0.5f); style=Paint.Style.STROKE
        }
        var gx = 0f
        // Each line runs from (gx,0) down-left to (gx-H,H). Letting gx reach W+H keeps lines that
        // start past the right edge, because their lower parts still cross the card.
        while (gx < W+H) { c.drawLine(gx,0f,gx-H,H,pGrid); gx += sw(16) }

        val hH = sw(44)

        // 4. شريط الهيدر بلون البطاقة
        val headerColor = blend(cardColor, Color.BLACK, 0.18f)
        // blend with ratio 0.18 keeps 82% of the card colour and mixes in 18% black.
        pFill.color = headerColor
        // The rounded rect stops at hH, and the plain rect from r down to hH squares its lower
        // corners. That leaves the 0..hH band with only its top corners rounded.
        c.drawRoundRect(0f,0f,W,hH,r,r,pFill); c.drawRect(0f,r,W,hH,pFill)

        // 5. لوغو المركز في زاوية الهيدر
        val logoSz = sw(30).toInt()
        // Centres the logo vertically in the header: with hH = 44 units and logoSz = 30 units,
        // logoY = 7 units.
        val logoX  = sw(10); val logoY = (hH - logoSz)/2f
        if (logoBitmap != null) {
            // Scaled to a logoSz square on every draw, so a non-square logo is stretched to fit.
            val lb = Bitmap.createScaledBitmap(logoBitmap!!, logoSz, logoSz, true)
            val logoPath = Path()
            logoPath.addCircle(logoX + logoSz/2f, logoY + logoSz/2f, logoSz/2f, Path.Direction.CW)
            // save/restore limits the circular clip to the logo alone, so later steps draw
            // unclipped.
            c.save(); c.clipPath(logoPath)
            c.drawBitmap(lb, logoX, logoY, null)
            c.restore()
            // حلقة بيضاء حول اللوغو
            pStroke.color = Color.argb(80,255,255,255); pStroke.strokeWidth=sw(1)
            // The ring radius is 1 unit larger than the clip circle, so the ring sits just outside
            // the round image.
            c.drawCircle(logoX+logoSz/2f, logoY+logoSz/2f, logoSz/2f+sw(1), pStroke)
        } else {
            // علامة طبية افتراضية
            pText.color = white; pText.textSize = sw(18); pText.typeface = tfBold
            pText.textAlign = Paint.Align.LEFT
            c.drawText("✚", logoX+sw(2), hH*0.72f, pText)
        }

        // 6. اسم المركز بجنب اللوغو
        val nameX = logoX + logoSz + sw(8)
        pText.textAlign = Paint.Align.LEFT
        pText.color = white; pText.textSize = sw(9); pText.typeface = tfBlack
        // The Arabic name is cut to 22 characters and the English name to 28, uppercased, so both
        // fit beside the logo.
        c.drawText(settings.centerAr.take(22), nameX, hH*0.44f, pText)

        pText.color = white150; pText.textSize = sw(6.5f); pText.typeface = tfReg
        c.drawText(settings.centerEn.take(28).uppercase(), nameX, hH*0.80f, pText)

        // 7. Emp Level badge في الهيدر (أعلى يمين)
        if (!emp.empLevel.isNullOrEmpty()) {
            // Size and typeface are set before measureText so the measured width matches the text
            // drawn below.
            pText.textSize = sw(6.5f); pText.typeface = tfBold
            // Badge width is the text width plus 7 units of padding on each side, placed 10 units
            // in from the right edge. Its 18-unit height is centred in the 44-unit header,
            // starting at 13 units.
            val bw = pText.measureText(emp.empLevel!!) + sw(14)
            val bx = W - sw(10) - bw; val levelBadgeY = (hH - sw(18))/2f
            pFill.color = white50
            c.drawRoundRect(RectF(bx,levelBadgeY,bx+bw,levelBadgeY+sw(18)),sw(5),sw(5),pFill)
            pStroke.color = Color.argb(80,255,255,255); pStroke.strokeWidth=sw(0.8f)
            c.drawRoundRect(RectF(bx,levelBadgeY,bx+bw,levelBadgeY+sw(18)),sw(5),sw(5),pStroke)
            pText.color = white; pText.textSize = sw(6.5f); pText.typeface = tfBold
            pText.textAlign = Paint.Align.CENTER
            c.drawText(emp.empLevel!!, bx+bw/2, levelBadgeY+sw(13), pText)
            pText.textAlign = Paint.Align.LEFT
        }

        // 8. إطار الصورة
        val photoW = sw(72); val photoH = sw(90)
        // The photo is 72×90 units, right-aligned 10 units from the edge and 10 units below the
        // header.
        val photoX = W - sw(10) - photoW; val photoY = hH + sw(10)
        val photoRect = RectF(photoX, photoY, photoX+photoW, photoY+photoH)

        // إطار أبيض حول الصورة
        pStroke.color = white; pStroke.strokeWidth = sw(2.5f)
        // Two frames: a white one 2.5 units outside the photo and a tinted one 5 units outside,
        // drawn before the photo so it covers their inner edges.
        c.drawRoundRect(RectF(photoX-sw(2.5f),photoY-sw(2.5f),photoX+photoW+sw(2.5f),photoY+photoH+sw(2.5f)),
            sw(10),sw(10),pStroke)
        // حواف ملونة
        pStroke.color = blend(cardColor, white, 0.4f); pStroke.strokeWidth = sw(1.5f)
        c.drawRoundRect(RectF(photoX-sw(5),photoY-sw(5),photoX+photoW+sw(5),photoY+photoH+sw(5)),
            sw(11),sw(11),pStroke)

        if (empPhoto != null) {
            // Scaled to the exact frame size without keeping the aspect ratio, then clipped to an
            // 8-unit rounded rect.
            val scaled = Bitmap.createScaledBitmap(empPhoto!!, photoW.toInt(), photoH.toInt(), true)
            val pp = Path(); pp.addRoundRect(photoRect, sw(8), sw(8), Path.Direction.CW)
            c.save(); c.clipPath(pp); c.drawBitmap(scaled, photoX, photoY, null); c.restore()
        } else {
            // With no photo, the frame is filled with a darkened card tone and a centred person
            // glyph.
            pFill.color = blend(cardColor, darkBg, 0.55f)
            c.drawRoundRect(photoRect, sw(8), sw(8), pFill)
            pText.color = white100; pText.textSize = sw(22); pText.typeface = tfReg
            pText.textAlign = Paint.Align.CENTER
            c.drawText("👤", photoX+photoW/2, photoY+photoH*0.60f, pText)
            pText.textAlign = Paint.Align.LEFT
        }

        // 9. منطقة البيانات
        val rx = sw(14); val dw = photoX - sw(8)
        // curY is the baseline cursor. Each optional line advances it only when that line is
        // drawn, so missing names or jobs leave no gap.
        var curY = hH + sw(20)

        // اسم عربي (كبير)
        pText.textAlign = Paint.Align.LEFT
        pText.color = white; pText.textSize = sw(12); pText.typeface = tfBlack
        // ظل الاسم
        pText.color = Color.argb(80,0,0,0)
        // The shadow copy is drawn first, 1 unit right and 1.5 units lower in translucent black,
        // then the white name goes over it. A null name shows a dash.
        c.drawText(emp.nameAr ?: "—", rx+sw(1), curY+sw(1.5f), pText)
        pText.color = white
        c.drawText(emp.nameAr ?: "—", rx, curY, pText)
        curY += sw(16)

        // اسم إنجليزي
        if (!emp.nameEn.isNullOrEmpty()) {
            pText.color = white200; pText.textSize = sw(8f); pText.typeface = tfReg
            c.drawText(emp.nameEn!!, rx, curY, pText); curY += sw(12)
        }

        // اسم عبري
        if (!emp.nameHe.isNullOrEmpty()) {
            pText.color = white150; pText.textSize = sw(7.5f); pText.typeface = tfReg
            c.drawText(emp.nameHe!!, rx, curY, pText); curY += sw(11)
        }

        // خط فاصل بتدرج لوني
        curY += sw(3)
        // The divider fades from the card colour at rx to fully transparent at dw.
        pFill.shader = LinearGradient(rx, curY, dw, curY,
            intArrayOf(cardColor, Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        c.drawRect(rx, curY, dw, curY+sw(1.5f), pFill); pFill.shader = null
        curY += sw(7)

        // الوظيفة في شريط ملون
        if (!emp.jobAr.isNullOrEmpty()) {
            pText.textSize = sw(8.5f); pText.typeface = tfBold
            val jw = pText.measureText(emp.jobAr!!) + sw(16)
            val jh = sw(18)
            val jobBg = blend(cardColor, Color.TRANSPARENT, 0.75f)
            // The pill fill is the card colour at alpha 60, so the background shows through.
            pFill.color = Color.argb(60, Color.red(cardColor), Color.green(cardColor), Color.blue(cardColor))
            c.drawRoundRect(RectF(rx,curY,rx+jw,curY+jh),sw(5),sw(5),pFill)
            pStroke.color = blend(cardColor, white, 0.5f); pStroke.strokeWidth = sw(0.8f)
            c.drawRoundRect(RectF(rx,curY,rx+jw,curY+jh),sw(5),sw(5),pStroke)
            pText.color = blend(cardColor, white, 0.35f)
            c.drawText(emp.jobAr!!, rx+sw(8), curY+sw(13), pText)
            // Advances 22 units: the 18-unit pill plus a 4-unit gap.
            curY += sw(22)
        }
        if (!emp.jobEn.isNullOrEmpty()) {
            pText.color = white150; pText.textSize = sw(7f); pText.typeface = tfReg
            c.drawText(emp.jobEn!!, rx, curY, pText); curY += sw(11)
        }
        if (!emp.jobHe.isNullOrEmpty()) {
            pText.color = white150; pText.textSize = sw(6.5f); pText.typeface = tfReg
            c.drawText(emp.jobHe!!, rx, curY, pText); curY += sw(10)
        }

        // 10. فوتر البطاقة
        val fH = sw(26)
        // The footer is 70% card colour and 30% black, then drawn at alpha 220.
        val footerColor = blend(cardColor, Color.BLACK, 0.3f)
        pFill.color = Color.argb(220,Color.red(footerColor),Color.green(footerColor),Color.blue(footerColor))
        c.drawRect(0f, H-fH, W, H, pFill)
        // خط ملون فوق الفوتر
        pFill.color = blend(cardColor, white, 0.35f)
        // A 1-unit lighter accent line along the footer's top edge.
        c.drawRect(0f, H-fH, W, H-fH+sw(1), pFill)

        // رقم ID كخانات
        if (!emp.idNumber.isNullOrEmpty()) {
            // أيقونة صغيرة
            pText.color = white100; pText.textSize = sw(5.5f); pText.typeface = tfReg
            pText.textAlign = Paint.Align.LEFT
            c.drawText("🪪", sw(12), H-fH+sw(10), pText)
            // Each box is 14 units wide with a 1.5-unit gap, starting at 24 units. Twelve
            // characters therefore end at 24 + 12*15.5 − 1.5 = 208.5 units.
            var bx = sw(24); val bsz = sw(14); val bgap = sw(1.5f)
            // Only the first 12 characters are drawn, one per box, whatever characters they are.
            // The glyph baseline sits at 77% of the 16-unit box height.
            emp.idNumber!!.take(12).forEach { digit ->
                val bby = H-fH+sw(4)
                pFill.color = white20
                c.drawRoundRect(RectF(bx,bby,bx+bsz,bby+sw(16)),sw(2.5f),sw(2.5f),pFill)
                pText.color = white; pText.textSize = sw(8f); pText.typeface = tfBold
                pText.textAlign = Paint.Align.CENTER
                c.drawText(digit.toString(), bx+bsz/2, bby+sw(16)*0.77f, pText); bx += bsz+bgap
            }
        }

        // كود الموظف
        pText.textAlign = Paint.Align.RIGHT
        pText.color = white150; pText.textSize = sw(6.5f); pText.typeface = tfBold
        // %06d zero-pads the id to six digits, so 42 becomes EMP-000042, and longer ids print in
        // full.
        c.drawText("EMP-%06d".format(emp.id), W-sw(12), H-fH+sw(11), pText)
        // تاريخ الانتهاء
        if (!emp.cardExpiry.isNullOrEmpty()) {
            pText.color = white100; pText.textSize = sw(5.5f); pText.typeface = tfReg
            // Still right-aligned from the employee code step, so the expiry lines up under the
            // code at the same right margin.
            c.drawText("EXP ${emp.cardExpiry}", W-sw(12), H-sw(5), pText)
        }

        // 11. هولوجرام في الفوتر
        drawHologram(c, sw(30), H-fH-sw(18), sw(16))

        // 12. شارة فصيلة الدم
        if (!emp.bloodType.isNullOrEmpty()) {
            // The badge sits at x = 110 units, centred 10 units above the footer with a 10-unit
            // radius, so its bottom touches the footer. The colour is 60% red and 40% card colour.
            val bloodBadgeX = sw(110)
            val bloodBadgeY = H - fH - sw(10)
            pFill.color = blend(Color.parseColor("#DC2626"), cardColor, 0.4f)
            c.drawCircle(bloodBadgeX, bloodBadgeY, sw(10), pFill)
            pStroke.color = white100; pStroke.strokeWidth=sw(1)
            c.drawCircle(bloodBadgeX, bloodBadgeY, sw(10), pStroke)
            pText.color = white; pText.textSize = sw(7f); pText.typeface = tfBlack
            pText.textAlign = Paint.Align.CENTER
            c.drawText(emp.bloodType!!, bloodBadgeX, bloodBadgeY+sw(5), pText)
            pText.textAlign = Paint.Align.LEFT
        }

        // 13. QR Code
        if (qrBitmap != null) {
            // The QR is a 50-unit square 8 units from the left, with its bottom 4 units above the
            // footer.
            val qrSz = sw(50).toInt()
            val qrX  = sw(8); val qrY = H-fH-sw(4)-qrSz
            // إطار بيضاء حول QR
            pFill.color = Color.WHITE
            // A white rounded backing, 2 units larger on each side, is drawn first so the code
            // sits on a light margin.
            c.drawRoundRect(RectF(qrX-sw(2),qrY-sw(2),qrX+qrSz+sw(2),qrY+qrSz+sw(2)),sw(4),sw(4),pFill)
            val scaledQr = Bitmap.createScaledBitmap(qrBitmap!!, qrSz, qrSz, true)
            c.drawBitmap(scaledQr, qrX, qrY, null)
        }

        // 14. خط سفلي بتدرج
        val bl = sw(3)
        // A 3-unit gradient band along the bottom edge, running card colour to a lighter tint and
        // back.
        pFill.shader = LinearGradient(0f,H-bl,W,H,
            intArrayOf(cardColor, blend(cardColor, Color.WHITE, 0.5f), cardColor),
            null, Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(0f,H-bl,W,H),r,r,pFill); pFill.shader = null

        // 15. إضاءة زاوية (Sheen effect)
        val sheen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f,0f,W*0.4f,H,
                intArrayOf(Color.TRANSPARENT, Color.argb(25,255,255,255), Color.TRANSPARENT),
                null, Shader.TileMode.CLAMP)
        }
        // The sheen is rotated 25° about (0.2W, 0.5H). The oversized rect from −W to 2W still
        // covers the whole card after rotation. It is drawn last so it glazes everything, and
        // restore undoes the rotation.
        c.save(); c.rotate(25f, W*0.2f, H*0.5f)
        c.drawRect(-W,-H,W*2,H*2,sheen); c.restore()
    }

    private fun drawBack(c: Canvas) {
        val W = cardWidth.toFloat(); val H = cardHeight.toFloat(); val r = sw(14)

        // خلفية بتدرج عكسي
        pFill.shader = LinearGradient(W,0f,0f,H,
            intArrayOf(blend(cardColor, darkBg, 0.6f), darkBg),
            null, Shader.TileMode.CLAMP)
        // The gradient runs from the top-right corner to the bottom-left, opposite to the front.
        c.drawRoundRect(0f,0f,W,H,r,r,pFill); pFill.shader=null

        pFill.color = white20
        c.drawCircle(W*0.12f, H*0.32f, sw(52), pFill)
        val pGrid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(10,255,255,255); strokeWidth=sw(0.5f); style=Paint.Style.STROKE
        }
        var gx=0f; while(gx<W+H){c.drawLine(gx,0f,gx-H,H,pGrid);gx+=sw(16)}

        // هيدر خلفي
        val hH = sw(40)
        pFill.color = blend(cardColor, Color.BLACK, 0.18f)
        // The rounded rect reaches hH+r, so its curved bottom corners fall below hH. The magnetic
        // strip starting at hH+4 units covers most of that band.
        c.drawRoundRect(0f,0f,W,hH+r,r,r,pFill); c.drawRect(0f,r,W,hH,pFill)
        // لوغو خلفي
        val logoSz = sw(26).toInt(); val logoX=sw(10); val logoY=(hH-logoSz)/2f
        // The back has no placeholder when the logo is missing, but the center name keeps the
        // logo's offset.
        if (logoBitmap!=null) {
            val lb=Bitmap.createScaledBitmap(logoBitmap!!,logoSz,logoSz,true)
            val lp=Path();lp.addCircle(logoX+logoSz/2f,logoY+logoSz/2f,logoSz/2f,Path.Direction.CW)
            c.save();c.clipPath(lp);c.drawBitmap(lb,logoX,logoY,null);c.restore()
        }
        pText.textAlign=Paint.Align.LEFT
        pText.color=white;pText.textSize=sw(9);pText.typeface=tfBlack
        c.drawText(settings.centerAr.take(22),logoX+logoSz+sw(8),hH*0.48f,pText)
        pText.color=white150;pText.textSize=sw(6.5f);pText.typeface=tfReg
        c.drawText(settings.centerEn.take(28).uppercase(),logoX+logoSz+sw(8),hH*0.84f,pText)

        // شريط مغناطيسي
        val stripY = hH+sw(4)
        pFill.shader=LinearGradient(0f,stripY,0f,stripY+sw(20),
            intArrayOf(Color.parseColor("#1a1a1a"),Color.parseColor("#333333"),Color.parseColor("#1a1a1a")),
            null,Shader.TileMode.CLAMP)
        // The strip is 20 units tall, with a dark-to-grey-to-dark vertical gradient imitating a
        // magnetic stripe.
        c.drawRect(0f,stripY,W,stripY+sw(20),pFill); pFill.shader=null

        // علامة مائية مائلة
        pText.color=Color.argb(18,255,255,255);pText.textSize=sw(24);pText.typeface=tfBlack
        pText.textAlign=Paint.Align.CENTER
        // The watermark is rotated −15° about a point near the centre, and restore keeps the
        // rotation off the later steps.
        c.save();c.rotate(-15f,W/2,H*0.55f)
        c.drawText("✚ AMBULANCE ✚",W/2,H*0.60f,pText)
        c.restore(); pText.textAlign=Paint.Align.LEFT

        // شارة EMS رسمية
        val stampX=sw(14); val stampY = hH+sw(30)
        // stampX/stampY is the top-left of the seal's bounding box, so the circle's centre is
        // offset by stampR and its diameter is 44 units.
        val stampR = sw(22)
        // دائرة بتدرج لون البطاقة
        pFill.shader=LinearGradient(stampX,stampY,stampX+stampR*2,stampY+stampR*2,
            intArrayOf(cardColor,blend(cardColor,Color.BLACK,0.5f)),null,Shader.TileMode.CLAMP)
        c.drawCircle(stampX+stampR,stampY+stampR,stampR,pFill);pFill.shader=null
        pStroke.color=blend(cardColor,white,0.4f);pStroke.strokeWidth=sw(1.5f)
        c.drawCircle(stampX+stampR,stampY+stampR,stampR,pStroke)
        // نص الختم
        pText.color=white;pText.textSize=sw(8);pText.typeface=tfBlack
        pText.textAlign=Paint.Align.CENTER
        c.drawText("EMS",stampX+stampR,stampY+stampR+sw(3),pText)
        pText.color=white150;pText.textSize=sw(5.5f);pText.typeface=tfReg
        c.drawText("OFFICIAL",stampX+stampR,stampY+stampR+sw(11),pText)
        pText.textAlign=Paint.Align.LEFT

        // نص البطاقة
        val txtX = stampX+stampR*2+sw(10)
        var ty = hH+sw(34)
        // An empty backTextAr falls back to a built-in three-line Arabic message, and either text
        // is split into lines on newline.
        val txtLines = (settings.backTextAr.ifEmpty{"حامل هذه البطاقة يعمل في مجال الإسعاف\nيرجى السماح له بحرية الحركة\nوتسهيل مهامه الإنسانية"}).split("\n")
        pText.textAlign=Paint.Align.LEFT
        // Empty lines are skipped. Each line is cut to 38 characters, gets a dot 6 units to its
        // left, and lines are 14 units apart.
        txtLines.filter{it.isNotEmpty()}.forEach {
            // نقطة ملونة
            pFill.color=cardColor; c.drawCircle(txtX-sw(6),ty-sw(3),sw(2.5f),pFill)
            pText.color=white200;pText.textSize=sw(7.5f);pText.typeface=tfBold
            c.drawText(it.take(38),txtX,ty,pText); ty+=sw(14)
        }
        // The English and Hebrew blocks are drawn only if the cursor is still above 60 units from
        // the bottom. Each block shows at most 2 non-empty lines of 42 characters, and the Hebrew
        // block gets its own divider.
        if (ty < H-sw(60)) {
            // خط فاصل
            pFill.color=white50
            c.drawRect(txtX-sw(10),ty+sw(3),W-sw(14),ty+sw(4),pFill); ty+=sw(10)
            if(settings.backTextEn.isNotEmpty()){
                val enLines=settings.backTextEn.split("\n").filter{it.isNotEmpty()}
                enLines.take(2).forEach{pText.color=white150;pText.textSize=sw(6.5f);pText.typeface=tfReg;c.drawText(it.take(42),txtX,ty,pText);ty+=sw(11)}
            }
            if(settings.backTextHe.isNotEmpty()){
                pFill.color=white50;c.drawRect(txtX-sw(10),ty+sw(2),W-sw(14),ty+sw(3),pFill);ty+=sw(8)
                val heLines=settings.backTextHe.split("\n").filter{it.isNotEmpty()}
                heLines.take(2).forEach{pText.color=white150;pText.textSize=sw(6.5f);pText.typeface=tfReg;c.drawText(it.take(42),txtX,ty,pText);ty+=sw(11)}
            }
        }

        // منطقة التوقيع الرسمية
        val sigS=H-sw(34)
        // A short signature line, 1 unit high from x = 14 to 60 units just above sigS, with the
        // DIRECTOR label under it.
        pFill.color=white50;c.drawRect(sw(14),sigS-sw(1),sw(60),sigS,pFill)
        pText.color=white100;pText.textSize=sw(5.5f);pText.typeface=tfReg
        c.drawText("DIRECTOR",sw(14),sigS+sw(8),pText)
        // This faint bold centred style is for the OFFICIAL text inside the box drawn below.
        pText.color=Color.argb(30,255,255,255);pText.textSize=sw(7);pText.typeface=tfBlack
        pText.textAlign=Paint.Align.CENTER
        // ختم مائي رسمي
        pStroke.color=white20;pStroke.strokeWidth=sw(0.8f)
        val officialBoxW=sw(50)
        // The box is 50 units wide and 20 units tall, centred horizontally on the card and
        // vertically on sigS.
        c.drawRect(W/2-officialBoxW/2,sigS-sw(10),W/2+officialBoxW/2,sigS+sw(10),pStroke)
        c.drawText("OFFICIAL",W/2,sigS+sw(3.5f),pText)
        pText.textAlign=Paint.Align.LEFT

        // NFC icon
        pText.color=white100;pText.textSize=sw(6);pText.typeface=tfReg
        pText.textAlign=Paint.Align.RIGHT
        c.drawText("📶 NFC",W-sw(14),sigS+sw(5),pText); pText.textAlign=Paint.Align.LEFT

        // شريط رقم الطوارئ أسفل
        val slh=sw(28); val sly=H-slh
        // The bottom band is 28 units tall with a horizontal gradient from dark to full card
        // colour. The label is left-aligned and the number right-aligned, both near the band's
        // middle.
        pFill.shader=LinearGradient(0f,sly,W,H,
            intArrayOf(blend(cardColor,Color.BLACK,0.4f),cardColor),null,Shader.TileMode.CLAMP)
        c.drawRect(0f,sly,W,H,pFill); pFill.shader=null
        pText.color=white200;pText.textSize=sw(7f);pText.typeface=tfReg
        pText.textAlign=Paint.Align.LEFT;c.drawText("🚨 رقم الطوارئ",sw(12),sly+slh/2+sw(4),pText)
        pText.textAlign=Paint.Align.RIGHT;pText.color=white;pText.textSize=sw(11);pText.typeface=tfBlack
        c.drawText(settings.emergencyNum,W-sw(12),sly+slh/2+sw(5),pText)
        pText.textAlign=Paint.Align.LEFT
    }

    /**
     * The colour list starts and ends with red, so the sweep gradient has no visible seam where it
     * wraps. alpha 55 set on the paint fades the shader, and a faint white outline follows.
     */
    private fun drawHologram(c: Canvas, cx: Float, cy: Float, r: Float) {
        val holoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = SweepGradient(cx, cy, intArrayOf(
                Color.RED,Color.parseColor("#FF8C00"),Color.YELLOW,
                Color.GREEN,Color.CYAN,Color.BLUE,Color.MAGENTA,Color.RED), null)
            alpha=55
        }
        c.drawCircle(cx,cy,r,holoPaint)
        pStroke.color=Color.argb(60,255,255,255);pStroke.strokeWidth=sw(0.8f)
        c.drawCircle(cx,cy,r,pStroke)
    }

    /**
     * Each setter stores the bitmap and calls invalidate so the next onDraw includes it. Scaling
     * happens at draw time.
     */
    fun setEmpPhoto(bmp: Bitmap) { empPhoto = bmp; invalidate() }
    fun setLogo(bmp: Bitmap) { logoBitmap = bmp; invalidate() }
    fun setQr(bmp: Bitmap) { qrBitmap = bmp; invalidate() }

    /**
     * Mixes the two colours per channel, alpha included, as c1*(1−r) + c2*r, so r = 0 gives c1 and
     * r = 1 gives c2. For example, pure red with black at 0.18 gives a red channel of
     * (255*0.82).toInt() = 209. Blending toward Color.TRANSPARENT also lowers alpha.
     */
    private fun blend(c1: Int, c2: Int, r: Float): Int {
        val inv=1f-r
        return Color.argb(
            (Color.alpha(c1)*inv+Color.alpha(c2)*r).toInt().coerceIn(0,255),
            (Color.red(c1)*inv+Color.red(c2)*r).toInt().coerceIn(0,255),
            (Color.green(c1)*inv+Color.green(c2)*r).toInt().coerceIn(0,255),
            (Color.blue(c1)*inv+Color.blue(c2)*r).toInt().coerceIn(0,255))
    }
}
