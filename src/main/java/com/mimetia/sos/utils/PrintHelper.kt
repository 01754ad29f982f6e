/*
 * Builds two printable HTML pages and sends them to the Android print service: a receipt for a
 * patient case, and a pledge to pay with a tear-off coupon. The inputs are the patient, promissory
 * and center-settings models. Each public print method escapes model strings through esc, builds
 * the repeated parts in small string builders, and fills one raw-string page template that inlines
 * its own style sheet. It then passes the page to printHtml, which loads it into an off-screen
 * WebView and starts the print job once loading finishes. The WebView is kept meanwhile in
 * loadingPage, the only mutable state this object holds. Both style sheets import the Cairo font
 * from Google Fonts and set an A4 print page size.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mimetia.sos.data.models.CenterSettings
import com.mimetia.sos.data.models.Patient
import com.mimetia.sos.data.models.Promissory

/**
 * Stateless apart from loadingPage, so both print methods can be called from anywhere that has a
 * Context able to reach the print service.
 */
object PrintHelper {

    /**
     * Reads every value from the patient and settings models, derives the money totals, builds the
     * receipt page and prints it under a job name that contains the patient id.
     */
    fun printInvoice(ctx: Context, p: Patient, s: CenterSettings, baseUrl: String) {
        val id         = p.id
        // Every free-text value goes through esc before it reaches the HTML, so characters such as
        // < or & in a name cannot change the page's markup.
        val fullName   = esc(p.fullName)
        // The id stands in only when receiptNumber is null; an empty receiptNumber is kept and
        // prints as an empty receipt number.
        val receiptNum = esc(p.receiptNumber ?: "$id")
        val centerAr   = esc(s.centerAr)
        val address    = esc(s.address)
        val idNum      = esc(p.idNumber)
        // take keeps at most the first ten characters of createdAt, and a shorter string is kept
        // whole.
        val caseDate   = esc(p.createdAt.take(10))
        // toInt drops the fraction, so a price of 150.9 prints as 150.
        val price      = p.price.toInt()
        val fromCity   = esc(p.fromCity)
        val toCity     = esc(p.toCity)
        val transferTo = esc(p.transferTo)
        val notes      = esc(p.notes)
        // Not escaped because it is only tested with contains in caseTypeCheckbox and never
        // written into the page.
        val caseNature = p.caseNature ?: ""
        val serviceDesc = esc(p.aboutService)

        // An empty equipment list sums to zero, so grand then equals the case price alone.
        val eqTotal = p.equipment.sumOf { it.price }
        // The sum is formed before toInt drops the fraction: a price of 150.0 plus equipment of
        // 30.5 and 20.0 gives 200.5, so grand is 200.
        val grand   = (p.price + eqTotal).toInt()
        val paid    = p.payments.sumOf { it.amount }.toInt()
        // Worked case: grand 200 and payments of 50 and 30 give paid 80 and remain 120.
        val remain  = grand - paid

        // Uppercased before escaping, so the entities esc adds are not changed by uppercase.
        val centerEn = esc(s.centerEn.uppercase())
        val invTitle = esc(s.invoiceTitleAr)
        val phone1   = esc(s.emergencyNum)
        // The second phone falls back to the main phone only when phone2 is empty.
        val phone2   = esc(s.phone2.ifEmpty { s.phone })
        // baseUrl and logoPath are joined with no separator added, so one of them has to carry the
        // slash. The result must be absolute, because printHtml loads the page with a null base
        // URL.
        val logoUrl  = if (s.logoPath.isNotEmpty()) baseUrl.trimEnd(*charArrayOf()) + s.logoPath else ""
        // With no logo path, a large cross glyph takes the place of the image.
        val logoHtml = if (logoUrl.isNotEmpty())
            """<img src='${esc(logoUrl)}' alt='' style='width:100px;height:100px;object-fit:contain'>""" else """<div style='font-size:40px'>✚</div>"""

        // serviceDesc is already escaped, so the ifEmpty test sees the escaped text. The fallback
        // built from the escaped cities gets a transfer-target suffix only when transferTo is not
        // empty.
        val desc = serviceDesc.ifEmpty { Tr.t("خدمة نقل طبي — $fromCity$toCity") + if (transferTo.isNotEmpty()) Tr.t(" — تحويل إلى: $transferTo") else "" }

        // Returns an empty string when there is no equipment, so no equipment section reaches the
        // page.
        val equipRows = buildString {
            if (p.equipment.isNotEmpty()) {
                append("<div style='margin-bottom:5px'>")
                append(Tr.t("<div style='font-weight:800;color:#111827;font-size:8.5pt;margin-bottom:4px'>أجهزة / لوازم:</div>"))
                // One flex row per item, with the escaped name on one side and its whole-shekel
                // price on the other.
                p.equipment.forEach { e ->
                    append("<div style='display:flex;align-items:center;gap:8px;padding:3px 0;border-bottom:1px solid #f0f0f0'>")
                    append("<span style='font-size:8pt'>•</span>")
                    append("<span style='flex:1;font-size:8.5pt;color:#222'>${esc(e.name)}</span>")
                    // Each item price is cut to a whole number on its own, so items of 30.5 and
                    // 20.0 show as 30 and 20, while the total line below shows 50 from the sum of
                    // 50.5.
                    append("<span style='font-weight:900;color:#DC2626;font-size:8.5pt;white-space:nowrap'>${e.price.toInt()} ₪</span>")
                    append("</div>")
                }
                // The label is passed through Tr.t as an open div; the number and the closing tag
                // are appended after it.
                append(Tr.t("<div style='text-align:left;font-weight:900;color:#DC2626;font-size:8pt;margin-top:3px'>إجمالي الأجهزة: "))
                append("${eqTotal.toInt()}")
                append("</div>")
            }
        }

        // Paid and remaining amounts are shown only for a partial payment
        val amountStr = buildString {
            // The grand total always opens the amount line.
            append(Tr.t("$grand"))
            // paid in 1 until grand holds for 1 through grand minus 1. With grand 200, a paid of
            // 80 adds the paid and remaining parts, while a paid of 0 or of 200 and more shows
            // only 200.
            if (paid in 1 until grand) append(Tr.t(" — مدفوع: $paid ₪ — متبقي: $remain"))
        }
        // The page runs from top to bottom as follows. A three-column header holds the phones and
        // receipt number, the logo and title, and the center names. An info grid follows, then the
        // body lines, then six case-type checkboxes and a signature line. The dir attribute is rtl
        // unless Tr.isEn is true. The transport-price line appears only when both cities are set,
        // and the notes line only when notes are present. The closing onload script calls
        // window.print inside the WebView.
        val html = """<!DOCTYPE html><html dir='${if (Tr.isEn) "" else "rtl"}' lang='${Tr.lang}'><head><meta charset='UTF-8'>${invoiceCSS()}</head><body>
<div class='rcpt-card'>
  <div class='rcpt-header'>${Tr.t("<div class='rcpt-phones'>${if (phone1.isNotEmpty()) "<div class='ph'>$phone1</div>" else ""}${if (phone2.isNotEmpty()) "<div class='ph'>$phone2</div>" else ""}<div style='margin-top:6px'><div class='no-lbl'>NO رقم السند</div><div class='no-val'>$receiptNum</div></div></div>")}
    <div class='rcpt-center'>${logoHtml}<div class='title'>$invTitle</div></div>
    <div class='rcpt-name'>
      <div class='en'>$centerEn</div><div class='ar'>$centerAr</div>
      ${if(address.isNotEmpty()) "<div class='loc'>$address</div>" else ""}
    </div>
  </div>

  <div class='rcpt-info'>
    ${Tr.t("<div class='rcpt-field'><span class='lbl'>العنوان</span><span class='val'>$address</span></div>")}
    ${Tr.t("<div class='rcpt-field'><span class='lbl'>التاريخ</span><span class='val'>$caseDate</span></div>")}
    ${Tr.t("<div class='rcpt-field'><span class='lbl'>رقم الفاتورة</span><span class='val'>#")}${"".format(id)}</span></div>
    ${Tr.t("<div class='rcpt-field'><span class='lbl'>رقم الهوية</span><span class='val'>$idNum</span></div>")}
  </div>

  <div class='rcpt-body'>
    ${Tr.t("<div class='rcpt-line'><span class='lbl'>استلمنا من السيد/السادة:</span><span class='underline'>$fullName</span></div>")}
    $equipRows
    ${Tr.t("<div class='rcpt-line rcpt-amount'><span class='lbl'>مبلغ وقدره:</span><span class='underline'>${amountStr}</span></div>")}
    ${if (fromCity.isNotEmpty() && toCity.isNotEmpty()) Tr.t("<div class='rcpt-line'><span class='lbl'>سعر النقل:</span><span class='underline'>$price$fromCity$toCity</span></div>") else ""}
    ${Tr.t("<div class='rcpt-line'><span class='lbl'>وذلك عن:</span><span class='underline'>$desc</span></div>")}
    ${if (notes.isNotEmpty()) Tr.t("<div class='rcpt-line'><span class='lbl'>ملاحظات:</span><span class='underline'>$notes</span></div>") else ""}
  </div>

  <hr class='rcpt-divider'>
  ${Tr.t("<div class='rcpt-types'><div class='types-title'>نوع الحالة</div><div class='types-row'>")}
      <div class='type-item'>${caseTypeCheckbox(caseNature,"accident")}${Tr.t("<span>حادث سير</span></div>")}
      <div class='type-item'>${caseTypeCheckbox(caseNature,"security")}${Tr.t("<span>إصابات أمنية</span></div>")}
      <div class='type-item'>${caseTypeCheckbox(caseNature,"injury")}${Tr.t("<span>إصابة وجروح</span></div>")}
      <div class='type-item'>${caseTypeCheckbox(caseNature,"transfer")}${Tr.t("<span>نقل حالات مرضية</span></div>")}
      <div class='type-item'>${caseTypeCheckbox(caseNature,"birth")}${Tr.t("<span>حالة ولادة</span></div>")}
      <div class='type-item'>${caseTypeCheckbox(caseNature,"other")}${Tr.t("<span>حالات أخرى</span></div>")}
    </div>
  </div>
  ${Tr.t("<div class='rcpt-footer'><span class='sig-lbl'>التوقيع:</span><div class='sig-line'></div></div>")}
</div>
<script>window.onload=function(){window.print()}</script></body></html>"""

        // Hands the page to printHtml with a job name such as invoice_42 for patient id 42.
        printHtml(ctx, html, "invoice_${id}", true)
    }

    /**
     * Matches by substring, so a caseNature of "accident,birth" ticks both the accident and the
     * birth boxes. Any value found inside a longer word would also match.
     */
    private fun caseTypeCheckbox(natures: String, value: String) = if (natures.contains(value)) "<div class='box checked'></div>" else "<div class='box'></div>"

    /**
     * TextUtils.htmlEncode replaces <, >, &, ' and " with entities. A null value becomes an empty
     * string, so a missing field prints as blank.
     */
    private fun esc(value: String?): String = TextUtils.htmlEncode(value ?: "")

    /**
     * Builds the pledge page from a Promissory and the center settings. The page has a header,
     * document info, service types, amount and route, patient and guarantor grids, the pledge
     * text, signature boxes and a coupon to cut off, and it is printed under a job name that
     * contains the promissory id.
     */
    fun printPromissory(ctx: Context, pr: Promissory, s: CenterSettings, baseUrl: String) {
        val centerAr = esc(s.centerAr)
        val centerEn = esc(s.centerEn)
        val phone1   = esc(s.phone)
        val phone2   = esc(s.phone2)
        // Bank info appears only in the coupon, and only when it is not empty.
        val bank     = esc(s.bankInfo)
        // The logo URL is built the same way as in printInvoice, but the image is drawn at 55
        // pixels so that it fits both the header and the coupon.
        val logoUrl  = if (s.logoPath.isNotEmpty()) baseUrl.trimEnd(*charArrayOf()) + s.logoPath else ""
        val logoHtml = if (logoUrl.isNotEmpty()) "<img src='${esc(logoUrl)}' style='width:55px;height:55px;object-fit:contain'>" else "<div style='font-size:24px'>✚</div>"
        // Splits on commas without trimming, so "transport,birth" gives transport and birth, while
        // "transport, birth" gives a second entry of " birth" with a leading space. A null
        // serviceType becomes a list with one empty entry.
        val services = (pr.serviceType ?: "").split(",")
        // The fraction is dropped, so 99.9 prints as 99; the same whole number is used in the
        // amount line, the pledge text and the coupon.
        val amount   = pr.amount.toInt()

        // The label text goes through Tr.t, while each escaped value and its closing tags are
        // appended outside that call.
        val svcLine = buildString {
            append("<div class='doc-info'>")
            // The receipt-number line appears only when invoiceNumber is neither null nor empty.
            // The report, car and date lines always appear and print blank when their values are
            // null.
            if (!pr.invoiceNumber.isNullOrEmpty()) append(Tr.t("<div>رقم الوصل: <span class='val'>") + "${esc(pr.invoiceNumber)}</span></div>")
            append(Tr.t("<div>تقرير رقم: <span class='val'>") + "${esc(pr.reportNumber)}</span></div>")
            append(Tr.t("<div>رقم السيارة: <span class='val'>") + "${esc(pr.carNumber)}</span></div>")
            append(Tr.t("<div>التاريخ: <span class='val'>") + "${esc(pr.serviceDate)}</span></div>")
            append("</div>")
        }

        // The amount block always starts with the whole-number amount. The from and to parts are
        // added only when that route value is neither null nor empty.
        val amountLine = buildString {
            append(Tr.t("<div class='amt'><span>المبلغ: <span class='amt-val'>$amount</span> ₪</span>"))
            if (!pr.transportFrom.isNullOrEmpty())
                append(Tr.t("<span>من: <span style='border-bottom:1px solid #000;min-width:80px;display:inline-block'>") + "${esc(pr.transportFrom)}</span></span>")
            if (!pr.transportTo.isNullOrEmpty())
                append(Tr.t("<span>إلى: <span style='border-bottom:1px solid #000;min-width:80px;display:inline-block'>") + "${esc(pr.transportTo)}</span></span>")
            append("</div>")
        }

        // Six label and value pairs for the patient; the grid's three columns lay them out as two
        // rows of three.
        val patientFields = listOf(
            Tr.t("") to pr.pName, Tr.t("رقم الهوية") to pr.pIdNumber,
            Tr.t("") to pr.pPhone, Tr.t("") to pr.pAddress,
            Tr.t("رقم البيت") to pr.pHouseNumber, Tr.t("") to pr.pNeighborhood
        )
        // Null values in the pairs print as empty underlined cells.
        val patientHTML = promissoryDataGrid(patientFields)

        // Uses the same six labels in the same order as the patient grid, with the guarantor's
        // fields.
        val guarantorFields = listOf(
            Tr.t("") to pr.gName, Tr.t("رقم الهوية") to pr.gIdNumber,
            Tr.t("") to pr.gPhone, Tr.t("") to pr.gAddress,
            Tr.t("رقم البيت") to pr.gHouseNumber, Tr.t("") to pr.gNeighborhood
        )
        val guarantorHTML = promissoryDataGrid(guarantorFields)

        // The coupon repeats the report number, name, identity number, date and amount, so the
        // part that is cut off still identifies the case.
        val couponRows = buildString {
            if (bank.isNotEmpty()) append("<div style='font-size:7pt;text-align:center;margin-bottom:3px'>$bank</div>")
            append("<div class='coupon-body'>")
            append(Tr.t("<div class='cf'>تقرير رقم: <span class='cv'>") + "${esc(pr.reportNumber)}</span></div>")
            append(Tr.t("<div class='cf'>الاسم: <span class='cv'>") + "${esc(pr.pName)}</span></div>")
            append(Tr.t("<div class='cf'>رقم الهوية: <span class='cv'>") + "${esc(pr.pIdNumber)}</span></div>")
            append(Tr.t("<div class='cf'>التاريخ: <span class='cv'>") + "${esc(pr.serviceDate)}</span></div>")
            append(Tr.t("<div class='cf'>المبلغ: <span class='cv' style='color:#DC2626;font-weight:900'>$amount ₪</span></div>"))
            // As in the info strip, the receipt-number line is added only when receiptNumber has a
            // value.
            if (!pr.receiptNumber.isNullOrEmpty()) append(Tr.t("<div class='cf'>رقم الوصل: <span class='cv'>") + "${esc(pr.receiptNumber)}</span></div>")
            append("</div>")
        }

        // Assembles the full pledge page, placing each builder output in its section. The center
        // name appears three times in the pledge paragraph, and the coupon comes after the dashed
        // cut line. s.address is tested raw but escaped when written out.
        val html = """<!DOCTYPE html><html dir='${if (Tr.isEn) "" else "rtl"}' lang='${Tr.lang}'><head><meta charset='UTF-8'>${promissoryCSS()}</head><body>
<div class='pr-header'>
  <div class='ri'><div class='center-name'>$centerAr</div><div class='center-en'>$centerEn</div>${if(s.address.isNotEmpty()) "<div style='font-size:8pt;color:#555'>${esc(s.address)}</div>" else ""}</div>
  <div style='text-align:center'>$logoHtml</div>
  <div class='li'>${if(phone1.isNotEmpty()) "<div class='ph'>📱 $phone1</div>" else ""}${if(phone2.isNotEmpty()) "<div class='ph'>📱 $phone2</div>" else ""}</div>
</div>

${Tr.t("<hr class='top'><div class='pr-title'>إلزام بالدفع</div><hr class='hr'>")}

$svcLine

${Tr.t("<div class='sec-label'>نوع الخدمة</div>")}
<div class='svcs'>
  ${serviceCheckItem(services,"transport",Tr.t("رسوم نقل"))}
  ${serviceCheckItem(services,"courses",Tr.t("رسوم دورات"))}
  ${serviceCheckItem(services,"accident",Tr.t("حادث سير"))}
  ${serviceCheckItem(services,"treatment",Tr.t(""))}
  ${serviceCheckItem(services,"birth",Tr.t("رسوم ولادة"))}
  ${serviceCheckItem(services,"institution",Tr.t(""))}
  ${Tr.t("<div class='svc-note'>رسوم النقل وفق تعليمات وزارة الصحة</div></div>")}

$amountLine

${Tr.t("<div class='sec-label'>بيانات المريض</div>")}
$patientHTML

${Tr.t("<div class='sec-label'>بيانات الكفيل</div>")}
$guarantorHTML

${Tr.t("<div class='pledge'>أنا الموقع أدناه أتعهد بالتسديد لـ <span class='cref'>$centerAr</span> مبلغ وقدره <span class='uline'>$amount ₪</span> مقابل الخدمة المقدمة. ويحق لـ <span class='cref'>$centerAr</span> اتخاذ الإجراءات القانونية خلال ثلاثين يوماً.<span class='warn'>⚠️ تستخدم هذه الوثيقة وصل فقط بعد ختم <span class='cref'>$centerAr</span>. يرجى التوجه إلى صندوق المركز.</span></div>")}

${Tr.t("<div class='sigs'><div class='sig-box'><div class='sig-lbl'>التوقيع</div><div class='sig-line'></div></div><div class='sig-box'><div class='sig-lbl'>ختم البنك</div><div class='sig-line'></div></div><div class='sig-box'><div class='sig-lbl'>ختم الصندوق</div><div class='sig-line'></div></div></div>")}

<div class='cut'><span>✂</span><div class='dash'></div><span>✂</span></div>
<div class='coupon'>
  <div class='c-header'>
    <div><div style='font-size:9pt;font-weight:900'>$centerAr</div><div style='font-size:7.5pt;color:#DC2626'>$centerEn</div></div>
    <div style='text-align:center'>$logoHtml</div>
    <div style='text-align:left;direction:ltr;font-size:7.5pt;font-weight:900'>$phone1$phone2</div>
  </div>
  <hr style='border:1px solid #000;margin:3px 0'>
  $couponRows
  ${Tr.t("<div class='c-sigs'><div class='c-sig'><div class='cl'>ختم البنك</div><div class='cline'></div></div><div class='c-sig'><div class='cl'>ختم الصندوق</div><div class='cline'></div></div></div>")}
</div>
<script>window.onload=function(){window.print()}</script></body></html>"""

        // Job names take the form promissory_ followed by the promissory id.
        printHtml(ctx, html, "promissory_${pr.id}", false)
    }

    /**
     * Uses List.contains, which needs an exact whole-entry match, unlike the substring test in
     * caseTypeCheckbox.
     */
    private fun serviceCheckItem(services: List<String>, value: String, label: String) =
        "<div class='svc-item'><div class='svc-box'>${if (services.contains(value)) "" else ""}</div>$label</div>"

    /**
     * Only the values are escaped; the labels are inserted as given. Each pair becomes one
     * labelled cell of the data-grid.
     */
    private fun promissoryDataGrid(pairs: List<Pair<String,String?>>) = buildString {
        append("<div class='data-grid'>")
        pairs.forEach { (lbl, value) ->
            append("<div class='df'><div class='lbl'>${lbl}</div><div class='dv'>${esc(value)}</div></div>")
        }
        append("</div>")
    }

    // Holds the page being loaded for printing until its print job starts.
    private var loadingPage: WebView? = null

    /**
     * Creates a new WebView on the given Context, loads the page into it and, once the page
     * finishes loading, asks the print service to print it. WebView has to be created on the UI
     * thread, so callers need to be on it.
     */
    private fun printHtml(ctx: Context, html: String, jobName: String, landscape: Boolean) {
        val wv = WebView(ctx)
        // Storing the view here replaces any earlier view that is still loading.
        loadingPage = wv
        // JavaScript is switched on so that the page's onload script can run.
        wv.settings.javaScriptEnabled = true
        // Hands the loaded page to the system print service
        wv.webViewClient = object : WebViewClient() {
            // Runs after the page has loaded, so the print adapter is built from the finished
            // layout and not from a blank page.
            override fun onPageFinished(view: WebView, url: String?) {
                val printManager = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
                // Default PrintAttributes leave paper size and orientation to the print dialog and
                // the page's own @page rules.
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
                // The reference is cleared only if no later print has replaced it since, so an
                // older page finishing does not drop the newer one.
                if (loadingPage === view) loadingPage = null
            }
        }
        // The null base URL means that relative links in the page do not resolve. The logo is
        // therefore built as a full URL from baseUrl, and the font is imported by its full URL.
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    // ── CSS ────────────────────────────────────────────────────
    private fun invoiceCSS() = """<style>
@import url('https://fonts.googleapis.com/css2?family=Cairo:wght@400;700;900&display=swap');
*{box-sizing:border-box;margin:0;padding:0}
body{font-family:'Cairo',sans-serif;direction:rtl;background:#fff;color:#111;font-size:9pt}
.rcpt-card{background:#fff;border:1px solid #e0e0e0;overflow:hidden}
.rcpt-header{display:grid;grid-template-columns:1fr auto 1fr;align-items:center;padding:12px 18px 10px;border-bottom:3px solid #DC2626;gap:10px}
.rcpt-phones .ph{font-size:10pt;font-weight:900;color:#111827;line-height:1.5}
.rcpt-phones .no-lbl{font-size:7pt;color:#DC2626;font-style:italic;font-weight:700}
.rcpt-phones .no-val{font-size:9pt;font-weight:900;color:#DC2626;border-bottom:2px solid #DC2626;display:inline-block;min-width:90px}
.rcpt-center{text-align:center}
.rcpt-center img{width:100px;height:100px;object-fit:contain}
.rcpt-center .title{font-size:12pt;font-weight:900;color:#DC2626;margin-top:4px}
.rcpt-name{text-align:left}
.rcpt-name .en{font-size:8pt;font-weight:700;color:#111827}
.rcpt-name .ar{font-size:10pt;font-weight:900;color:#111827;margin-top:3px}
.rcpt-name .loc{font-size:7pt;color:#6B7280;margin-top:1px}
.rcpt-info{display:grid;grid-template-columns:1fr 1fr;gap:5px 18px;padding:8px 18px;border-bottom:1px solid #e0e0e0}
.rcpt-field{display:flex;align-items:center;gap:6px;font-size:8pt}
.rcpt-field .lbl{font-weight:700;color:#111827;white-space:nowrap}
.rcpt-field .val{border-bottom:1.5px solid #333;flex:1;font-weight:600;color:#333;text-align:center;font-size:8.5pt}
.rcpt-body{padding:8px 18px}
.rcpt-line{display:flex;align-items:center;gap:6px;margin-bottom:7px;font-size:8.5pt}
.rcpt-line .lbl{font-weight:800;color:#111827;white-space:nowrap}
.rcpt-line .underline{flex:1;border-bottom:1.5px solid #333;min-height:18px;font-weight:600;color:#222;padding-right:3px}
.rcpt-amount .lbl{color:#DC2626}
.rcpt-amount .underline{color:#DC2626;font-weight:900;border-color:#DC2626}
.rcpt-divider{border:none;border-top:2px solid #111827;margin:7px 18px}
.rcpt-types{padding:6px 18px 8px}
.types-title{text-align:center;font-weight:900;font-size:8.5pt;color:#111827;margin-bottom:7px}
.types-row{display:flex;justify-content:space-around;flex-wrap:wrap;gap:5px}
.type-item{display:flex;align-items:center;gap:5px;font-size:8pt;font-weight:700;color:#111827}
.box{width:14px;height:14px;border:2px solid #111827;border-radius:2px;display:inline-flex;align-items:center;justify-content:center;flex-shrink:0}
.box.checked{background:#111827}
.box.checked::after{content:'✓';color:#fff;font-size:9px}
.rcpt-footer{border-top:1px solid #e0e0e0;padding:7px 18px;display:flex;justify-content:flex-end;align-items:center;gap:10px}
.sig-lbl{font-size:8pt;font-weight:700;color:#111827}
.sig-line{border-bottom:1.5px solid #333;width:160px;height:18px}
@media print{@page{size:A4;margin:8mm 10mm}body{font-size:8pt}.rcpt-card{page-break-inside:avoid}*{-webkit-print-color-adjust:exact!important;print-color-adjust:exact!important}}
</style>"""

    /**
     * Lays out the pledge sections as grids and bordered blocks: a three-column header,
     * three-column data grids and signature boxes, a two-column coupon body, and a dashed cut line
     * between the pledge and the coupon. The print rule sets an A4 portrait page with 10 mm and 15
     * mm margins.
     */
    private fun promissoryCSS() = """<style>
@import url('https://fonts.googleapis.com/css2?family=Cairo:wght@400;700;900&display=swap');
*{box-sizing:border-box;margin:0;padding:0}
body{font-family:'Cairo',sans-serif;direction:rtl;background:#fff;color:#111;font-size:9pt}
.pr-header{display:grid;grid-template-columns:1fr auto 1fr;align-items:center;gap:8px;margin-bottom:4px}
.ri{text-align:right}
.li{text-align:left;direction:ltr}
.center-name{font-size:12pt;font-weight:900}
.center-en{font-size:9pt;font-weight:700;color:#DC2626}
.ph{font-size:9pt;font-weight:900;line-height:1.8}
hr.top{border:4px double #000;margin:4px 0}
.hr{border:2px solid #000;margin:3px 0}
.pr-title{text-align:center;font-size:16pt;font-weight:900;color:#DC2626;margin:3px 0}
.doc-info{display:flex;justify-content:space-between;border:1px solid #ccc;padding:3px 7px;border-radius:3px;background:#fafafa;font-size:8pt;font-weight:700;margin-bottom:4px}
.val{border-bottom:1.5px solid #DC2626;min-width:60px;padding:0 2px;color:#DC2626;font-weight:900;display:inline-block}
.sec-label{font-size:9pt;font-weight:900;background:#111;color:#fff;padding:2px 7px;margin-bottom:3px;display:inline-block;border-radius:2px}
.svc-box{width:12px;height:12px;border:1.5px solid #333;display:inline-flex;align-items:center;justify-content:center;font-size:9pt;border-radius:2px;flex-shrink:0}
.svc-item{display:flex;align-items:center;gap:4px;font-size:8pt;font-weight:700}
.svcs{display:flex;flex-wrap:wrap;gap:3px 16px;border:1.5px solid #ccc;padding:4px 8px;border-radius:3px;margin-bottom:4px}
.svc-note{font-size:7.5pt;color:#666;border-top:1px solid #eee;padding-top:2px;margin-top:2px}
.amt{display:flex;flex-wrap:wrap;gap:8px 18px;border:1.5px solid #DC2626;padding:4px 8px;border-radius:3px;background:#fff9f9;font-size:8.5pt;font-weight:700;margin-bottom:4px}
.amt-val{font-size:11pt;font-weight:900;color:#DC2626;border-bottom:2px solid #DC2626;min-width:70px;padding:0 3px;display:inline-block}
.data-grid{display:grid;grid-template-columns:1fr 1fr 1fr;gap:2px 8px;margin-bottom:4px}
.df .lbl{color:#555;font-size:7.5pt}
.df .dv{border-bottom:1px solid #999;display:block;min-height:14px;padding:0 2px;color:#000;font-size:8pt}
.pledge{border:2px solid #000;padding:7px 10px;margin-bottom:5px;font-size:8.5pt;line-height:1.8;border-radius:3px;background:#fffbf0}
.cref{font-weight:900;color:#DC2626}
.uline{border-bottom:2px solid #DC2626;display:inline-block;min-width:60px;padding:0 3px;color:#DC2626;font-weight:900}
.warn{display:block;margin-top:5px;font-weight:900;font-size:9pt;border-top:1px dashed #999;padding-top:4px}
.sigs{display:grid;grid-template-columns:1fr 1fr 1fr;gap:6px;margin-top:5px}
.sig-box{text-align:center}
.sig-lbl{font-size:7.5pt;font-weight:900}
.sig-line{border-bottom:1.5px solid #000;height:24px}
.cut{display:flex;align-items:center;gap:5px;margin:7px 0 5px}
.cut .dash{flex:1;border-top:2px dashed #000}
.coupon{border:2px solid #000;border-radius:3px;padding:5px 8px}
.c-header{display:grid;grid-template-columns:1fr auto 1fr;align-items:center;gap:5px;margin-bottom:4px}
.coupon-body{display:grid;grid-template-columns:1fr 1fr;gap:2px 14px;font-size:7.5pt;font-weight:700;margin-bottom:4px}
.cf{display:flex;align-items:center;gap:2px}
.cf .cv{border-bottom:1px solid #999;flex:1;min-height:12px;padding:0 2px}
.c-sigs{display:flex;gap:14px}
.c-sig{text-align:center;flex:1}
.c-sig .cl{font-size:7pt;font-weight:900}
.c-sig .cline{border-bottom:1.5px solid #000;height:20px}
@media print{@page{size:A4 portrait;margin:10mm 15mm}body{font-size:8.5pt}}
</style>"""
}
