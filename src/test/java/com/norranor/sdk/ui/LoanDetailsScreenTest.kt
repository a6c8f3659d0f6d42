/*
 * Drives the loan details composable against a local partner API server through Robolectric, and
 * checks the rate and amount formatting it shows. Each test starts a fresh server, builds a config
 * on it with `stubConfig`, sets the screen as content and waits for text to appear. The `onLoaded`
 * and `onError` callbacks append to the `loaded` and `errors` lists, which the assertions then
 * read. Some tests pass a custom signer, which fails or blocks, to steer a single load.
 */
package com.norranor.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.norranor.sdk.ForwardCustomer
import com.norranor.sdk.ForwardSdk
import com.norranor.sdk.ForwardSigner
import com.norranor.sdk.loan.ForwardLoanDetails
import com.norranor.sdk.stubConfig
import com.norranor.sdk.waitForText
import com.norranor.stubs.PartnerApiStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: the loan details screen on the stand-in partner API, and the formatting it rests on. */
@RunWith(RobolectricTestRunner::class)
class LoanDetailsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * A new server is built for each test instance, and `stop` closes it after each test.
     */
    private val stub = PartnerApiStub()
    private val customer = ForwardCustomer(mobile = "9876500002")
    private val loaded = mutableListOf<ForwardLoanDetails>()
    private val errors = mutableListOf<Throwable>()

    @After
    fun stop() = stub.close()

    @Test
    fun showsTheLoanAndReloadsOnPull() {
        val config = stubConfig(stub)
        rule.setContent {
            ForwardLoanDetailsScreen(customer = customer, config = config, onLoaded = { loaded += it })
        }
        // The server has no loan for this customer yet, so its details answer is empty and the
        // screen reports a loan that isn't live.
        rule.waitForText("Your loan isn't active yet.")
        assertFalse(loaded.single().isLive)

        val sdk = ForwardSdk(config)
        // Following the journey link makes the server create a live loan of 60,000 rupees
        // (6,000,000 paise) for this customer.
        PartnerApiStub.follow(runBlocking { sdk.loanJourneyRequest(customer, 60_000.0) }.url)
        rule.onRoot().performTouchInput { swipeDown() }
        // The LAN comes from the server's loan count, so it is read back rather than hard-coded.
        val lan = runBlocking { sdk.fetchLoanDetails(customer) }.lan!!
        rule.waitForText(lan)
        // "₹600" is the processing fee: 6,000,000 paise × 100 bps / 10,000 = 60,000 paise.
        for (text in listOf("Loan account", "Ready to withdraw", "₹60,000", "Withdrawn ₹0", "Limit ₹60,000", "10.5% p.a.", "₹600", "Drawing power")) {
            rule.onAllNodesWithText(text).fetchSemanticsNodes().let { assertTrue(text, it.isNotEmpty()) }
        }
        // One entry is from the cold load and one from the pull reload.
        assertEquals(2, loaded.size)
    }

    @Test
    fun showsTheErrorViewForAFailedColdLoadAndRetries() {
        var calls = 0
        // `calls++ == 0` holds only on the first call, so only the cold load fails and the retry
        // signs.
        val config = stubConfig(stub, signer = ForwardSigner { if (calls++ == 0) error("Signing key unavailable") else "sig" })
        rule.setContent {
            ForwardLoanDetailsScreen(customer = customer, config = config, onLoaded = { loaded += it }, onError = { errors += it })
        }
        rule.waitForText("Couldn’t load your loan")
        assertEquals("Signing key unavailable", errors.single().message)
        rule.onNodeWithText("Try again").performClick()
        rule.waitForText("Your loan isn't active yet.")
        assertEquals(1, loaded.size)
    }

    @Test
    fun showsTheErrorViewWhenTheColdLoadFailsWithoutAMessage() {
        val config = stubConfig(stub, signer = ForwardSigner { throw IllegalStateException() })
        rule.setContent { ForwardLoanDetailsScreen(customer = customer, config = config, onError = { errors += it }) }
        rule.waitForText("Couldn’t load your loan")
        assertNull(errors.single().message)
    }

    @Test
    fun aCustomerSwitchMidLoadIsNoError() {
        val gate = CompletableDeferred<Unit>()
        // The signer suspends until `gate` completes, so the first customer's load is still
        // pending when `shown` changes.
        val config = stubConfig(stub, signer = ForwardSigner { gate.await(); "sig" })
        var shown by mutableStateOf(customer)
        rule.setContent { ForwardLoanDetailsScreen(customer = shown, config = config, onError = { errors += it }) }
        rule.waitForIdle()
        shown = ForwardCustomer(mobile = "9876500003")
        rule.waitForIdle()
        gate.complete(Unit)
        rule.waitForText("Your loan isn't active yet.")
        // The load for the replaced customer must not reach `onError`.
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun formatsRatesAndRoundsAmountsDown() {
        // Rates arrive in basis points and lose trailing zeros: 1050 gives 10.5 and 900 gives 9.
        assertEquals(listOf("10.5% p.a.", "9% p.a.", "12.34% p.a."), listOf(1050, 900, 1234).map(::formatRate))
        // Amounts round toward negative infinity: 199,999 paise gives ₹1,999, and -150 paise
        // (-₹1.50) gives -₹2.
        assertEquals(listOf("₹1,999", "₹0", "-₹2"), listOf(199_999L, 99L, -150L).map(::formatPaise))
    }
}
