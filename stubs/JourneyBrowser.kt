/*
 * Stand-in for the browser engine behind the journey activity's WebView, which Robolectric doesn't
 * have (its WebView loads no page): it plays the hosted page's part for the tests and the example,
 * following the page's link as a browser would and handing the address it is sent on to the
 * activity's WebViewClient.
 */
package com.norranor.stubs

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.norranor.sdk.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object JourneyBrowser {

    /** Opens the activity [intent] names, lets its page run to the end, and gives the activity's result. */
    fun play(intent: Intent): Pair<Int, Intent?> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.fwd_webview)
        val next = PartnerApiStub.follow(shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.onPageStarted(webView, next, null)
        check(activity.isFinishing) { "the journey did not end at $next" }
        val result = shadowOf(activity).resultCode to shadowOf(activity).resultIntent
        controller.pause().stop().destroy()
        return result
    }

    /** Runs the journey that [host] launched for a result and hands that result back to [host]. */
    fun finish(host: Activity) {
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        val (code, data) = play(intent)
        shadowOf(host).receiveResult(intent, code, data)
    }
}
