/*
 * Exercises the SDK's config, its singleton and its return-link rules in plain JUnit, with no
 * Android runtime and no network. The config test checks the API base an environment gives, the
 * refusal of a bad return link when the config is built, and the singleton's lifecycle from before
 * initialize to after it. The other two tests pass links straight to
 * ForwardJourneyResult.fromReturnLink and ReturnLink.
 */
package com.norranor.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** J1 and J7 need no Android: plain JUnit, whose ForwardSdk no other test initializes. */
class ForwardConfigTest {
    /**
     * A fixed signature that no test here checks, since none of them sends a request.
     */
    private val signer = ForwardSigner { "sig" }

    @Test
    fun configuresAndStartsTheSdk() {
        val config = ForwardConfig(clientId = "broker-1", signer = signer, environment = ForwardEnvironment.Sandbox)
        assertEquals("https://api-uat.lendco.example/core", config.apiBase)
        // An explicit apiBase is kept exactly as given, trailing slash included.
        assertEquals("http://127.0.0.1:9/", ForwardConfig("c", signer, apiBase = "http://127.0.0.1:9/").apiBase)
        val refused = assertThrows(IllegalArgumentException::class.java) {
            ForwardConfig(clientId = "broker-1", signer = signer, returnUrl = "javascript:alert(1)")
        }
        assertTrue(refused.message!!.startsWith("ForwardConfig.returnUrl \"javascript:alert(1)\" is not a valid return link."))

        // getInstance before initialize throws instead of handing back an instance.
        val early = assertThrows(IllegalStateException::class.java) { ForwardSdk.getInstance() }
        assertTrue(early.message!!.startsWith("ForwardSdk is not initialized. Call ForwardSdk.initialize(config)"))
        assertFalse(ForwardSdk.isInitialized())
        val sdk = ForwardSdk.initialize(config)
        assertSame(sdk, ForwardSdk.getInstance())
        assertTrue(ForwardSdk.isInitialized())
    }

    @Test
    fun decodesOnlyTheAppsOwnReturnLink() {
        val returnUrl = "brokerdemo://loan-done"
        // Scheme and host match whatever their case, a trailing slash before the query is accepted
        // and the order of query keys doesn't matter. Any other scheme, any other host, an extra
        // path or text that isn't a link gives null.
        assertEquals(ForwardJourneyResult("live", "LAN1"), ForwardJourneyResult.fromReturnLink("brokerdemo://loan-done/?lan=LAN1&status=live", returnUrl))
        assertTrue(ForwardJourneyResult.fromReturnLink("BrokerDemo://LOAN-DONE?status=live", returnUrl)!!.isLive)
        for (other in listOf("otherapp://loan-done?status=live", "brokerdemo://elsewhere?status=live", "brokerdemo://loan-done/more?status=live", "not a link")) {
            assertNull(other, ForwardJourneyResult.fromReturnLink(other, returnUrl))
        }
        // An empty status comes back as "unknown".
        assertEquals(ForwardJourneyResult("unknown", "L1"), ForwardJourneyResult.fromReturnLink("brokerdemo://loan-done?lan=L1&status=", returnUrl))
        // Parsing decodes '+' as a space, gives a key with no '=' an empty value and splits each
        // pair only at its first '='.
        assertEquals(mapOf("a" to "x y", "flag" to "", "k" to "a=b"), ReturnLink.parse("app://h/p?a=x+y&flag&k=a=b")!!.query)
        // Hosts compare without regard to case, https on port 443 equals https with no port, and
        // both the trailing slash and the query are ignored.
        assertTrue(ReturnLink.parse("https://Host.example:443/p/")!!.sameTarget(ReturnLink.parse("https://host.example/p?x=1")!!))
    }

    @Test
    fun refusesBlockedAndEmptyReturnLinks() {
        // Blocked schemes in any case, a link with no host, an empty string and text with no
        // scheme all fail isValid, and ForwardConfig refuses each of them.
        for (link in listOf("JavaScript:alert(1)", "data:text/html,x", "file:///etc/passwd", "myapp:?token=x", "", "no scheme")) {
            assertFalse(link, ReturnLink.isValid(link))
            assertThrows(IllegalArgumentException::class.java) { ForwardConfig("c", signer, returnUrl = link) }
        }
        assertTrue(ReturnLink.isValid("https://broker.example/loan-done"))
    }
}
