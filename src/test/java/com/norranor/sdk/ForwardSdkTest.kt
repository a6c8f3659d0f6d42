/*
 * Drives ForwardSdk against a PartnerApiStub that is created for each test and closed after it.
 * The tests cover eligibility checks, a loan journey followed by a loan lookup, the filtering and
 * capping of holdings before they are sent, error replies and request signing. The stub records
 * each request it receives, so a test can assert what was sent and also that refused input never
 * reached the network.
 */
package com.norranor.sdk

import com.norranor.sdk.eligibility.ForwardHolding
import com.norranor.sdk.network.ForwardApiException
import com.norranor.stubs.PartnerApiStub
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2, J3 and J4 through ForwardSdk against the stand-in partner API, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ForwardSdkTest {
    private val stub = PartnerApiStub()
    private val sdk = ForwardSdk(stubConfig(stub))
    /**
     * Only the digits of a mobile are hashed into the customer ref, so the spaces and the plus
     * sign here make no difference.
     */
    private val customer = ForwardCustomer(mobile = "+91 98765 43210", pan = "ABCDE1234F")

    @After
    fun stop() = stub.close()

    @Test
    fun checksHoldingsForALoan() = runBlocking {
        val result = sdk.checkEligibility(holdings)
        assertTrue(result.portfolioEligible)
        assertEquals(BigInteger.valueOf(10_270_000), result.borrowingPowerPaise)
        assertEquals("₹102,700.00", result.borrowingPowerFormatted)
        assertEquals(3, result.eligibleCount)
        val first = result.securities[0]
        // The first holding, 40 shares, is worth 11,600,000 paise. A 5,000 bps haircut halves that
        // to a contribution of 5,800,000 paise.
        assertEquals(listOf(5_000, BigInteger.valueOf(11_600_000), BigInteger.valueOf(5_800_000)), listOf(first.effectiveHaircutBps, first.marketValuePaise, first.contributionPaise))
        // The unknown ISIN keeps its place, fourth as it was sent, and is marked ineligible with a
        // reason.
        val unknown = result.securities[3]
        assertEquals("XX0000000000" to false, unknown.isin to unknown.eligible)
        assertEquals(listOf("XX0000000000 is not on the approved list"), unknown.reasons)

        val small = sdk.checkEligibility(smallHoldings)
        assertFalse(small.portfolioEligible)
        assertEquals(listOf("Total eligible value is below the ₹50,000.00 minimum"), small.reasons)
    }

    @Test
    fun fetchesTheCustomersLoanAfterAJourney() = runBlocking {
        // Before any journey this customer has no live loan.
        assertFalse(sdk.fetchLoanDetails(customer).isLive)

        val request = sdk.loanJourneyRequest(customer, 75_000.0, "My loan")
        assertTrue(request.url, request.url.startsWith("${stub.baseUrl}/journey/"))
        assertEquals("My loan" to "brokerdemo://loan-done", request.title to request.returnUrl)
        // The link that PartnerApiStub.follow returns is decoded against the request's own return
        // URL.
        val back = ForwardJourneyResult.fromReturnLink(PartnerApiStub.follow(request.url), request.returnUrl)!!

        val loan = sdk.fetchLoanDetails(customer)
        assertTrue(back.isLive)
        assertEquals(back.lan, loan.lan)
        // The 75,000 rupees asked for come back as 7,500,000 paise sanctioned.
        assertEquals(7_500_000L, loan.sanctionedPaise)
        assertEquals(1050, loan.interestRateBps)
        // The ref derived from the mobile is the one the journey was made under, whatever its spacing.
        assertEquals(loan, sdk.fetchLoanDetails(ForwardCustomer(mobile = "+919876543210")))
        // An explicit customerRef takes the place of the ref derived from the mobile, so this
        // looks up a customer who has no loan.
        assertFalse(sdk.fetchLoanDetails(customer.copy(customerRef = "other")).isLive)
    }

    @Test
    fun sendsOnlyUsableHoldingsCappedAt200() = runBlocking {
        // An empty ISIN, a zero quantity and a negative quantity are each dropped before the
        // request is sent.
        val unusable = listOf(ForwardHolding("", 5.0), ForwardHolding("INE002A01018", 0.0), ForwardHolding("INE002A01018", -1.0))
        val usable = List(250) { ForwardHolding("INE002A0%04d".format(it), it + 1.5) }
        sdk.checkEligibility(unusable + usable)
        val sent = JSONObject(stub.requests.single().body).getJSONArray("securities")
        // Filtering comes before the cap: 200 of the 250 usable holdings go out, led by the first
        // usable one.
        assertEquals(200, sent.length())
        assertEquals("INE002A00000", sent.getJSONObject(0).getString("isin"))
        // The quantity is sent as a string, so 1.5 goes out as "1.5".
        assertEquals("1.5", sent.getJSONObject(0).getString("quantity"))

        val none = assertThrows(ForwardApiException::class.java) { runBlocking { sdk.checkEligibility(unusable) } }
        assertEquals("No holdings to check.", none.message)
        assertThrows(ForwardApiException::class.java) { runBlocking { sdk.loan.fetchLoanDetails("  ") } }
        // Neither refused call reached the stub, which recorded only the first check.
        assertEquals(1, stub.requests.size)
    }

    @Test
    fun turnsAnErrorReplyIntoForwardApiException() {
        // With an empty client id the stub replies with a failure envelope, and the exception
        // carries that envelope's message.
        val unsigned = ForwardSdk(stubConfig(stub, clientId = ""))
        val error = assertThrows(ForwardApiException::class.java) { runBlocking { unsigned.checkEligibility(holdings) } }
        assertEquals("Missing client id or signature.", error.message)
        stub.close()
        // Once the stub is closed the connection fails, and the IOException comes back as a
        // ForwardApiException.
        assertThrows(ForwardApiException::class.java) { runBlocking { sdk.fetchLoanDetails(customer) } }
    }

    @Test
    fun signsWhatItSends() = runBlocking {
        val signed = mutableListOf<ForwardSignRequest>()
        // The signer records each request it is asked to sign and numbers its signatures, so the
        // header can be matched to the call.
        val sdk = ForwardSdk(stubConfig(stub, signer = { signed += it; "signature-${signed.size}" }))
        sdk.checkEligibility(holdings)
        val received = stub.requests.single()
        val request = signed.single()
        assertEquals(listOf("POST", "/api/v1/eligibility", received.body), listOf(request.method, request.path, request.body))
        assertEquals("signature-1", received.headers["x-signature"])
        // post takes one timestamp for both the signed request and the header, so the two agree.
        assertEquals(request.timestamp, received.headers["x-timestamp"])
        assertEquals("broker-1", received.headers["x-client-id"])
    }
}
