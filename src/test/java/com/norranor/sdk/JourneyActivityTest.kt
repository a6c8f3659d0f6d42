/*
 * Runs ForwardWebViewActivity under Robolectric, from intents that ForwardWebView.Contract builds
 * out of journey requests made to a PartnerApiStub. JourneyBrowser.play carries a journey through
 * to its end. open starts the activity itself, so a test can drive its toolbar, its back handling
 * and its error view directly. Each way ends in a result code and intent that parseResult reads.
 * Two more tests cover the pending-journey mark the SDK keeps while the activity is open, and the
 * clearing of the WebView's cookies.
 */
package com.norranor.sdk

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.MaterialToolbar
import com.norranor.stubs.JourneyBrowser
import com.norranor.stubs.PartnerApiStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J5, J6 and J8: the journey activity run through ForwardWebView.Contract, on the stand-in partner API. */
@RunWith(RobolectricTestRunner::class)
class JourneyActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stub = PartnerApiStub()
    private val sdk = ForwardSdk(stubConfig(stub))
    private val customer = ForwardCustomer(mobile = "9876543210")
    private val contract = ForwardWebView.Contract()

    @After
    fun stop() = stub.close()

    /**
     * Each call blocks while it asks the stub for a new journey, then wraps the request in the
     * contract's intent.
     */
    private fun journeyIntent() = contract.createIntent(context, runBlocking { sdk.loanJourneyRequest(customer, 60_000.0, "Your loan") })

    /**
     * setup takes the activity through create, start and resume, so its views and its first load
     * are in place before a test touches them.
     */
    private fun open() = Robolectric.buildActivity(ForwardWebViewActivity::class.java, journeyIntent()).setup()

    @Test
    fun runsTheHostedJourneyToItsResult() {
        val (code, data) = JourneyBrowser.play(journeyIntent())
        val result = contract.parseResult(code, data)!!
        assertEquals("live", result.status)
        // The result's lan matches the loan the customer holds afterwards.
        assertEquals(runBlocking { sdk.fetchLoanDetails(customer) }.lan, result.lan)

        val activity = open().get()
        // The request's title appears on the toolbar.
        assertEquals("Your loan", activity.findViewById<MaterialToolbar>(R.id.fwd_toolbar).title)
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.fwd_webview)).lastLoadedUrl.startsWith("${stub.baseUrl}/journey/"))
    }

    @Test
    fun closeOrBackFromTheFirstPageGivesNull() {
        val closed = open().get()
        val bar = closed.findViewById<MaterialToolbar>(R.id.fwd_toolbar)
        (0 until bar.childCount).map(bar::getChildAt).first { it.contentDescription == bar.navigationContentDescription }.performClick()
        assertTrue(closed.isFinishing)
        // parseResult gives null for a journey the customer closed.
        assertNull(contract.parseResult(shadowOf(closed).resultCode, shadowOf(closed).resultIntent))

        val backed = open().get()
        // Back on the first page finishes the activity with RESULT_CANCELED.
        backed.onBackPressedDispatcher.onBackPressed()
        assertTrue(backed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).resultCode)
    }

    @Test
    fun showsTheErrorViewForAMainFrameFailure() {
        val activity = open().get()
        val webView = activity.findViewById<WebView>(R.id.fwd_webview)
        val client = shadowOf(webView).webViewClient
        val error = activity.findViewById<View>(R.id.fwd_error)
        // Calls the activity's own WebViewClient directly, with a host-lookup error for the given
        // URL and frame.
        fun fail(url: String, mainFrame: Boolean) = client.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })

        // A failed sub-resource, such as an image, leaves the error view hidden.
        fail("${stub.baseUrl}/logo.png", mainFrame = false)
        assertEquals(View.GONE, error.visibility)
        // A main-frame failure swaps the WebView for the error view, which shows the error's
        // description.
        fail("${stub.baseUrl}/journey/step-2", mainFrame = true)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", activity.findViewById<TextView>(R.id.fwd_error_message).text.toString())

        // Retry loads the URL of the page that failed again.
        activity.findViewById<View>(R.id.fwd_retry).performClick()
        assertEquals("${stub.baseUrl}/journey/step-2", shadowOf(webView).lastLoadedUrl)
        // Two history entries give the WebView a page to go back to.
        shadowOf(webView).pushEntryToHistory("${stub.baseUrl}/journey/step-1")
        shadowOf(webView).pushEntryToHistory("${stub.baseUrl}/journey/step-2")
        activity.findViewById<View>(R.id.fwd_go_back).performClick()
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        // Go back hides the error view, shows the WebView and calls goBack exactly once, and the
        // activity stays open.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // From the first page, Go back leaves the journey instead of loading the failed page again.
        webView.clearHistory()
        activity.findViewById<View>(R.id.fwd_go_back).performClick()
        // Nothing is reloaded; with no history the activity finishes with RESULT_CANCELED.
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun resumesOnlyWhileAJourneyIsPending() = runBlocking {
        // No journey is pending yet, so there is nothing to resume.
        assertFalse(sdk.hasPendingJourney(context))
        assertNull(sdk.resumeJourneyRequest(context, customer))
        val controller = open()
        // Opening the activity marks a journey as pending, and while that mark is set
        // resumeJourneyRequest returns a new journey link.
        assertTrue(sdk.hasPendingJourney(context))
        val resumed = sdk.resumeJourneyRequest(context, customer, 60_000.0)
        assertNotNull(resumed)
        assertTrue(resumed!!.url.startsWith("${stub.baseUrl}/journey/"))
        // Leaving with back clears the pending mark.
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(sdk.hasPendingJourney(context))

        open()
        // clearPendingJourney clears the mark even while the activity opened above is still up.
        sdk.clearPendingJourney(context)
        assertFalse(sdk.hasPendingJourney(context))
        val request = sdk.loanJourneyRequest(customer, 60_000.0)
        // A journey played through to its end leaves nothing pending.
        JourneyBrowser.play(contract.createIntent(context, request))
        assertFalse(sdk.hasPendingJourney(context))
    }

    @Test
    fun clearsTheWebViewSession() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(stub.baseUrl, "session=abc")
        var done = false
        // done is true only if the callback ran and the cookie was already gone when it did. The
        // assertion just after the call expects the callback to have run by then.
        ForwardWebView.clearSession { done = cookies.getCookie(stub.baseUrl) == null }
        assertTrue(done)
    }

    /**
     * A minimal GET request for the error callback; only its URL and its main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
