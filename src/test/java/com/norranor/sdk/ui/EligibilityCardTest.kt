/*
 * Tests ForwardEligibilityCard in Compose under Robolectric against a PartnerApiStub, and tests
 * EligibilityCardViewModel on its own. The card tests press buttons, wait for texts and collect
 * the callbacks into the lists below. The journey starts as an activity for result, which the test
 * then finishes through JourneyBrowser or cancels. One stub serves each test and is closed after
 * it. Two tests initialize the shared ForwardSdk and leave the card to use it, while the first
 * test passes its own config.
 */
package com.norranor.sdk.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norranor.sdk.ForwardCustomer
import com.norranor.sdk.ForwardJourneyResult
import com.norranor.sdk.ForwardSdk
import com.norranor.sdk.ForwardSigner
import com.norranor.sdk.ForwardWebView
import com.norranor.sdk.eligibility.EligibilityResult
import com.norranor.sdk.eligibility.ForwardHolding
import com.norranor.sdk.holdings
import com.norranor.sdk.network.ForwardApiException
import com.norranor.sdk.smallHoldings
import com.norranor.sdk.stubConfig
import com.norranor.sdk.waitForText
import com.norranor.stubs.JourneyBrowser
import com.norranor.stubs.PartnerApiStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9: the eligibility card on the stand-in partner API, and the ViewModel rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class EligibilityCardTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val stub = PartnerApiStub()
    private val customer = ForwardCustomer(mobile = "9876500001")
    /**
     * Each list gathers one callback's calls, so a test can count them as well as read them.
     */
    private val checked = mutableListOf<EligibilityResult>()
    private val finished = mutableListOf<ForwardJourneyResult>()
    private val errors = mutableListOf<Throwable>()

    @After
    fun stop() = stub.close()

    @Test
    fun checksThenOpensTheJourney() {
        val gate = CompletableDeferred<Unit>()
        // The signer waits on gate, so the check stays in flight until the test releases it.
        val config = stubConfig(stub, signer = ForwardSigner { gate.await(); "sig" })
        rule.setContent {
            ForwardEligibilityCard(
                holdings = holdings,
                customer = customer,
                texts = ForwardCardTexts(webViewTitle = "Loan journey"),
                onEligibilityChecked = { checked += it },
                onJourneyFinished = { finished += it },
                config = config,
            )
        }
        rule.onNodeWithText("Check").performClick()
        // While the check is held at the signer, the card shows its checking text.
        rule.onNodeWithText("Checking your holdings…").assertExists()
        gate.complete(Unit)
        rule.waitForText("Borrow up to ₹102,700")
        // The unknown ISIN is the one holding of the four that isn't eligible.
        rule.onNodeWithText("3 of 4 holdings eligible").assertExists()
        assertEquals(10_270_000L, checked.single().borrowingPowerPaise.toLong())

        rule.onNodeWithText("Get loan").performClick()
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        // texts.webViewTitle reaches the journey intent as its title extra.
        assertEquals("Loan journey", intent.getStringExtra("com.norranor.sdk.TITLE"))
        JourneyBrowser.finish(rule.activity)
        rule.waitForIdle()
        val lan = runBlocking { ForwardSdk(config).fetchLoanDetails(customer) }.lan
        // One finished journey, live, carrying the lan of the customer's loan.
        assertEquals(listOf(ForwardJourneyResult("live", lan)), finished)

        // A journey the customer closed is no finished one.
        rule.onNodeWithText("Get loan").performClick()
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        // Cancelled with no data, so onJourneyFinished is not called and finished keeps one entry.
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertEquals(1, finished.size)
    }

    @Test
    fun showsNotEligibleThenErrorWithTheSharedInstance() {
        // No config is passed, so the card uses this shared instance.
        ForwardSdk.initialize(stubConfig(stub))
        rule.setContent {
            ForwardEligibilityCard(holdings = smallHoldings, customer = customer, onError = { errors += it })
        }
        rule.onNodeWithText("Check").performClick()
        // The result's reasons are shown on the card.
        rule.waitForText("Total eligible value is below the ₹50,000.00 minimum")
        rule.onNodeWithText("Not eligible right now").assertExists()

        // With the stub closed, Recheck cannot connect. The card shows the failure, and onError
        // receives the ForwardApiException exactly once.
        stub.close()
        rule.onNodeWithText("Recheck").performClick()
        rule.waitForText("Could not reach the partner API", substring = true)
        rule.onNodeWithText("Couldn’t check eligibility").assertExists()
        rule.onNodeWithText("Retry").assertExists()
        assertTrue(errors.single() is ForwardApiException)
    }

    @Test
    fun autoChecksOncePerHoldingsAndHidesAStaleResult() {
        ForwardSdk.initialize(stubConfig(stub))
        var cardHoldings by mutableStateOf(holdings)
        var autoCheck by mutableStateOf(true)
        rule.setContent {
            ForwardEligibilityCard(holdings = cardHoldings, customer = customer, autoCheck = autoCheck)
        }
        rule.waitForText("3 of 4 holdings eligible")
        // An equal list in a new instance starts no new check, because the auto check follows the
        // value of the holdings, not their identity.
        cardHoldings = holdings.toList()
        rule.waitForIdle()
        assertEquals(1, stub.requests.size)

        autoCheck = false
        cardHoldings = holdings.take(2)
        rule.waitForIdle()
        // New holdings hide the earlier result and bring back the first prompt, and with autoCheck
        // off no check runs.
        rule.onNodeWithText("Check how much you can borrow").assertExists()
        cardHoldings = holdings
        rule.waitForIdle()
        // Back on the holdings that were checked, the earlier result shows again without a new
        // request.
        rule.onNodeWithText("3 of 4 holdings eligible").assertExists()
        assertEquals(1, stub.requests.size)

        cardHoldings = holdings.take(2)
        autoCheck = true
        // Turning autoCheck on for holdings not yet checked runs one more check, and both of these
        // holdings are approved.
        rule.waitForText("2 of 2 holdings eligible")
        assertEquals(2, stub.requests.size)
    }

    @Test
    fun viewModelIgnoresReentryAndNamesAFailure() {
        val gate = CompletableDeferred<Unit>()
        var checks = 0
        var journeys = 0
        // Each method counts its calls and then waits on gate, so a call made while an earlier one
        // is pending shows up in the count.
        val source = object : LoanSource {
            override suspend fun checkEligibility(holdings: List<ForwardHolding>): EligibilityResult {
                checks++
                gate.await()
                // The exception has no message, so the state shows the text the ViewModel falls
                // back to.
                throw IllegalStateException()
            }
            override suspend fun loanJourneyRequest(loanAmountRupees: Double?, title: String): ForwardWebView.Request {
                journeys++
                gate.await()
                return ForwardWebView.Request("https://journey.example/1")
            }
        }
        val vm = EligibilityCardViewModel(source)
        vm.check(holdings)
        vm.check(holdings)
        vm.getLoan(1.0, "t")
        vm.getLoan(1.0, "t")
        // A call made while one of the same kind is pending is dropped, leaving one check and one
        // journey request.
        assertEquals(1 to 1, checks to journeys)
        assertTrue(vm.openingLoan.value)
        gate.complete(Unit)
        // The released calls finish once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The exception without a message shows as "Something went wrong", and openingLoan drops
        // back once the journey request has ended.
        assertEquals(CardState.Failure("Something went wrong"), vm.state.value)
        assertFalse(vm.openingLoan.value)
        vm.check(holdings)
        // Once the failed check has ended, a new check runs.
        assertEquals(2, checks)
    }
}
