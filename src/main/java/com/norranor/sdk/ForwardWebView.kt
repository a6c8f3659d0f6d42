/*
 * Opens the hosted journey in ForwardWebViewActivity and maps the activity's result back, and also
 * offers a way to wipe WebView cookies. Contract writes Request fields as intent extras and reads
 * status and LAN extras back, under the keys the activity declares.
 */
package com.norranor.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager

import androidx.activity.result.contract.ActivityResultContract

/**
 * WebView surface for the hosted journey.
 *
 * ```kotlin
 * val launcher = rememberLauncherForActivityResult(contract = ForwardWebView.Contract()) { result ->
 *     // result is null if the user closed the WebView
 * }
 * launcher.launch(ForwardWebView.Request(url = link.url))
 * ```
 */
object ForwardWebView {
    /**
     * Removes all WebView cookies and flushes the cookie store. [onDone] runs after the flush.
     */
    fun clearSession(onDone: (() -> Unit)? = null) {
        val cookieManager = CookieManager.getInstance()
        // Cookie removal is asynchronous, so the flush runs in its callback, after the removal has
        // finished.
        cookieManager.removeAllCookies {
            cookieManager.flush()
            // onDone therefore runs only after both removal and flush.
            onDone?.invoke()
        }
    }

    /**
     * Everything needed to open a journey WebView: the SSO [url], a header [title], and the
     * [returnUrl] the page redirects to once the journey resolves.
     */
    data class Request(
        val url: String,
        val title: String = "Loan against holdings",
        val returnUrl: String = ForwardConfig.DEFAULT_RETURN_URL,
    )

    /**
     * [ActivityResultContract] that launches [ForwardWebViewActivity] and parses its result
     * back into a [ForwardJourneyResult]. Returns `null` if the result isn't OK or carries no status.
     */
    class Contract : ActivityResultContract<Request, ForwardJourneyResult?>() {
        override fun createIntent(context: Context, input: Request): Intent =
            Intent(context, ForwardWebViewActivity::class.java)
                .putExtra(ForwardWebViewActivity.EXTRA_URL, input.url)
                .putExtra(ForwardWebViewActivity.EXTRA_TITLE, input.title)
                .putExtra(ForwardWebViewActivity.EXTRA_RETURN_URL, input.returnUrl)

        override fun parseResult(resultCode: Int, intent: Intent?): ForwardJourneyResult? {
            // A cancelled or data-less result gives null, the same value the caller sees when the
            // user closes the WebView.
            if (resultCode != Activity.RESULT_OK || intent == null) return null
            // Status is required: even a RESULT_OK result without it gives null.
            val status = intent.getStringExtra(ForwardWebViewActivity.RESULT_STATUS) ?: return null
            // The LAN is optional and may be null in the returned result.
            val lan = intent.getStringExtra(ForwardWebViewActivity.RESULT_LAN)
            return ForwardJourneyResult(status, lan)
        }
    }
}
