/*
 * Runs a web journey inside a WebView and reports its outcome to the caller as an activity result.
 * onCreate reads the URL extras, marks the journey pending, and wires the toolbar, error buttons,
 * progress bar and back handling. It then either restores saved WebView state or loads the start
 * URL. Every navigation and page start passes through handleReturnLink, which turns a return-URL
 * match into RESULT_OK with status and lan extras, while close gives RESULT_CANCELED. Both
 * outcomes clear the JourneyPending flag, and failedUrl and lastPageUrl carry the failing page
 * from the client to retry.
 */
package com.norranor.sdk

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * Hosts the web journey in an embedded WebView with a close toolbar,
 * a linear progress bar, and an error view with Retry / "Go back".
 *
 * Navigation stays inside the WebView; only the return URL ends the flow.
 * The error view is shown only for main-frame load failures.
 */
internal class ForwardWebViewActivity : AppCompatActivity() {

    /**
     * Intent extra keys the caller uses to pass the start URL, title and return URL, and the keys
     * under which status and lan come back.
     */
    companion object {
        const val EXTRA_URL = "com.norranor.sdk.URL"
        const val EXTRA_TITLE = "com.norranor.sdk.TITLE"
        const val EXTRA_RETURN_URL = "com.norranor.sdk.RETURN_URL"
        const val RESULT_STATUS = "com.norranor.sdk.STATUS"
        const val RESULT_LAN = "com.norranor.sdk.LAN"
    }

    private lateinit var webView: WebView
    private lateinit var progress: LinearProgressIndicator
    private lateinit var errorView: View
    private lateinit var errorMessage: TextView
    private lateinit var initialUrl: String
    private lateinit var returnUrl: String

    /**
     * Set only by main-frame errors and read by retry.
     */
    private var failedUrl: Uri? = null
    private var lastPageUrl: String? = null
    /**
     * Stops a second finish when both shouldOverrideUrlLoading and onPageStarted see the same
     * return link.
     */
    private var finishedWithResult = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable WebView debugging in debug builds only
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        setContentView(R.layout.fwd_activity_webview)

        // A missing URL becomes empty, and the activity then finishes before setting the pending
        // flag or any result.
        initialUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        returnUrl = intent.getStringExtra(EXTRA_RETURN_URL) ?: ForwardConfig.DEFAULT_RETURN_URL
        if (initialUrl.isEmpty()) {
            finish()
            return
        }
        // Mark the journey as in flight; cleared when a result is delivered
        // and on close.
        JourneyPending.set(this, true)

        // Apply system bar, cutout and IME insets to the root view so the toolbar
        // clears the status bar and bottom content clears the navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.fwd_root)) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Returning CONSUMED keeps the insets from reaching child views, so the padding is
            // applied once, at the root.
            WindowInsetsCompat.CONSUMED
        }

        findViewById<MaterialToolbar>(R.id.fwd_toolbar).apply {
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            setNavigationOnClickListener { close() }
        }
        progress = findViewById(R.id.fwd_progress)
        errorView = findViewById(R.id.fwd_error)
        errorMessage = findViewById(R.id.fwd_error_message)
        findViewById<Button>(R.id.fwd_retry).setOnClickListener { retry() }
        findViewById<Button>(R.id.fwd_go_back).setOnClickListener { leaveFailedPage() }

        webView = findViewById(R.id.fwd_webview)

        // Paint the WebView the active theme's background color so no white
        // flash shows before the page paints.
        val bg = TypedValue()
        if (theme.resolveAttribute(android.R.attr.colorBackground, bg, true)) {
            webView.setBackgroundColor(bg.data)
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.setProgressCompat(newProgress, true)
                // For example, 40 shows the bar at 40% and 100 hides it.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        webView.webViewClient = ForwardClient()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and cancels the journey only from the first
                // page.
                if (webView.canGoBack()) webView.goBack() else close()
            }
        })

        // Restore the WebView state if available;
        // only loadUrl(initialUrl) if restoreState returns null (fresh launch).
        if (savedInstanceState != null) {
            // restoreState returns null when the bundle holds no WebView state, and the code then
            // falls through to a fresh load.
            if (webView.restoreState(savedInstanceState) != null) return
        }
        webView.loadUrl(initialUrl)
    }

    /**
     * Checks a navigation against the return URL. A match finishes the
     * activity once with the status and lan as result extras and stops
     * the navigation.
     */
    private fun handleReturnLink(uri: Uri): Boolean {
        // fromReturnLink returns null for URLs that do not match, so false lets the WebView load
        // them normally.
        val result = ForwardJourneyResult.fromReturnLink(uri.toString(), returnUrl) ?: return false
        if (!finishedWithResult) {
            finishedWithResult = true
            JourneyPending.set(this, false)
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra(RESULT_STATUS, result.status)
                    .putExtra(RESULT_LAN, result.lan),
            )
            finish()
        }
        // Returns true even on a repeat match, so the navigation stays blocked.
        return true
    }

    private inner class ForwardClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true cancels the navigation inside the WebView.
            return handleReturnLink(request.url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Also catch the return link when a page load starts for it.
            if (handleReturnLink(Uri.parse(url))) {
                // Also covers loads that never reach shouldOverrideUrlLoading, such as one started
                // by loadUrl, so the return URL is not fetched.
                view.stopLoading()
                return
            }
            lastPageUrl = url
            // Each new page start hides any error view left from the previous load.
            showError(null)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of subresources such as images or scripts are ignored, so a partly broken
            // page stays visible.
            if (!request.isForMainFrame) return
            // Falls back to the last started page URL if the request carries none.
            failedUrl = request.url ?: lastPageUrl?.let(Uri::parse)
            showError(error.description?.toString() ?: getString(R.string.fwd_error_generic))
        }
    }

    private fun showError(message: String?) {
        errorView.visibility = if (message != null) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the WebView laid out while the error view covers it.
        webView.visibility = if (message != null) View.INVISIBLE else View.VISIBLE
        if (message != null) errorMessage.text = message
    }

    private fun retry() {
        val failed = failedUrl
        // A failed URL with no scheme is not reloaded, and retry restarts from initialUrl instead.
        if (failed != null && !failed.scheme.isNullOrEmpty()) {
            webView.loadUrl(failed.toString())
        } else {
            webView.loadUrl(initialUrl)
        }
    }

    private fun leaveFailedPage() {
        showError(null)
        // With no history to go back to, the journey is closed, as back does from the first page.
        if (webView.canGoBack()) webView.goBack() else close()
    }

    private fun close() {
        JourneyPending.set(this, false)
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard is needed because onCreate returns before assigning webView when the URL is
        // missing.
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            // Loading is stopped before destroy, so no load is still running when the WebView is
            // torn down.
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }
}
