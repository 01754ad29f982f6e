/*
 * Shows a server page inside a WebView, opened through /m/open with the saved session token and
 * the target path passed as next. Links within the server's own prefix stay in the WebView, and
 * everything else is handed to other apps. When a URL path ends with the optional done path,
 * reachedDone() pops this fragment once and can then open an invoice. The WebView reference is
 * shared by the back handler and state saving, and it is cleared in onDestroyView.
 */
package com.mimetia.sos.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr

/**
 * صفحة من موقع المركز داخل التطبيق: تُفتح بجلسة المستخدم عبر /m/open (كما في شاشة المكالمة).
 * عند الوصول إلى donePath تُغلق الصفحة، وتُفتح الفاتورة thenInvoiceId إن وُجدت.
 */
class WebPageFragment : Fragment() {

    /**
     * Null before the view exists and after onDestroyView, so the back handler and state saving
     * skip a destroyed WebView.
     */
    private var web: WebView? = null
    /**
     * A one-shot flag, so reaching the done path pops the back stack only once, even when both
     * callbacks report the same URL.
     */
    private var done = false

    companion object {
        /**
         * A null donePath means the page never closes itself. A thenInvoiceId of 0 means no
         * invoice is opened afterwards.
         */
        fun newInstance(path: String, title: String, donePath: String? = null, thenInvoiceId: Int = 0) =
            WebPageFragment().apply {
                arguments = Bundle().apply {
                    putString("path", path); putString("title", title)
                    putString("done", donePath); putInt("then_invoice", thenInvoiceId)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val sm = SessionManager(ctx)
        // Trimming the trailing slash keeps a single slash in «$base/m/open».
        val base = sm.baseUrl.trimEnd('/')
        val root = FrameLayout(ctx)
        val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val wv = WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, p: Int) {
                    // The thin top bar hides once progress reaches 100 and shows again when a new
                    // load starts.
                    bar.progress = p; bar.visibility = if (p >= 100) View.GONE else View.VISIBLE
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    val u = req.url
                    // Returning true cancels the navigation to the done URL while the fragment
                    // closes.
                    if (reachedDone(u)) return true
                    // روابط الخادم نفسه تبقى داخل الصفحة؛ غيرها (هاتف، خرائط…) يُفتح خارجياً.
                    if ((u.scheme == "http" || u.scheme == "https") &&
                        u.toString().startsWith(base.substringBefore("/center"))) return false
                    // Other schemes, and URLs outside the prefix, go to ACTION_VIEW. If no app
                    // handles them, the exception is dropped and the link is still consumed.
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    return true
                }
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Also catches loads that never reach shouldOverrideUrlLoading, such as the
                    // initial loadUrl and redirects. Its return value is not needed here.
                    if (url != null) reachedDone(Uri.parse(url))
                }
            }
        }
        web = wv
        root.addView(wv, FrameLayout.LayoutParams(-1, -1))
        root.addView(bar, FrameLayout.LayoutParams(-1, (4 * resources.displayMetrics.density).toInt(), Gravity.TOP))

        val path = arguments?.getString("path") ?: "/"
        // Without a token or a base URL, a sign-in message covers the empty WebView and nothing is
        // loaded.
        if (sm.token.isEmpty() || base.isEmpty()) {
            root.addView(TextView(ctx).apply {
                text = Tr.t("سجّل الدخول أولًا"); gravity = Gravity.CENTER; textSize = 15f
            }, FrameLayout.LayoutParams(-1, -1))
        } else if (savedInstanceState == null || wv.restoreState(savedInstanceState) == null) {
            // Runs on first creation, or when restoreState() returns null. The path is
            // percent-encoded into next; for example, /center/x becomes %2Fcenter%2Fx.
            wv.loadUrl("$base/m/open?next=${Uri.encode(path)}", mapOf("X-Auth-Token" to sm.token))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // الرجوع يتنقّل داخل الصفحة أولًا، ثم يعود للشاشة السابقة.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val wv = web
                if (wv != null && wv.canGoBack()) { wv.goBack(); return }
                // The callback disables itself before dispatching again, so the next handler
                // receives the back press instead of this callback calling itself.
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    /** يغلق الصفحة عند بلوغ مسار الإنهاء، ويفتح الفاتورة المطلوبة بعدها. */
    private fun reachedDone(u: Uri): Boolean {
        // Paths are compared without trailing slashes. For example, donePath "/done/" matches
        // "/center/p/done/", because "/center/p/done" ends with "/done".
        val donePath = arguments?.getString("done") ?: return false
        if (done || !(u.path ?: "").trimEnd('/').endsWith(donePath.trimEnd('/'))) return false
        done = true
        val act = activity as? MainActivity
        // getInt returns 0 when the key is missing, so no invoice is opened.
        val invoiceId = arguments?.getInt("then_invoice") ?: 0
        // Posted so the pop happens after the WebView callback returns; the isAdded guard covers a
        // fragment that has left in the meantime.
        view?.post {
            if (!isAdded) return@post
            parentFragmentManager.popBackStack()
            if (invoiceId > 0) act?.openInvoiceDetail(invoiceId)
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's history into the same bundle that onCreateView passes to
        // restoreState().
        web?.saveState(outState)
    }

    override fun onDestroyView() {
        // The WebView is destroyed and the reference cleared before the fragment's view goes away.
        web?.destroy(); web = null
        super.onDestroyView()
    }
}
