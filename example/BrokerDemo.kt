/*
 * The example host app: a broker's screen that starts the SDK, shows the eligibility card for a
 * customer's holdings and the loan screen, and reloads that screen when a journey ends. It runs under
 * Robolectric, Android's stand-in here, against the stand-in partner API from stubs/, and prints what
 * the screen shows after each step: mvn -B -q test -Dtest=BrokerDemo
 */
package com.norranor.example

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.norranor.sdk.ForwardConfig
import com.norranor.sdk.ForwardCustomer
import com.norranor.sdk.ForwardJourneyResult
import com.norranor.sdk.ForwardSdk
import com.norranor.sdk.ForwardSigner
import com.norranor.sdk.eligibility.ForwardHolding
import com.norranor.sdk.ui.ForwardEligibilityCard
import com.norranor.sdk.ui.ForwardLoanDetailsScreen
import com.norranor.stubs.JourneyBrowser
import com.norranor.stubs.PartnerApiStub
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The broker's home screen: the customer's holdings card above their loan. */
@Composable
fun BrokerHome(customer: ForwardCustomer, holdings: List<ForwardHolding>, onJourneyFinished: (ForwardJourneyResult) -> Unit) {
    var journeys by remember { mutableIntStateOf(0) }
    Column(Modifier.padding(16.dp)) {
        Text("Holdings: ${holdings.size}")
        ForwardEligibilityCard(holdings, customer, onJourneyFinished = { onJourneyFinished(it); journeys++ })
        // A finished journey changed the loan: a fresh screen loads it again.
        key(journeys) { ForwardLoanDetailsScreen(customer, Modifier.weight(1f)) }
    }
}

@RunWith(RobolectricTestRunner::class)
class BrokerDemo {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The app's own signer: an HMAC over the request with its (demo) request key. */
    private val signer = ForwardSigner { request ->
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("demo-request-key".toByteArray(), "HmacSHA256")) }
        mac.doFinal("${request.method}\n${request.path}\n${request.timestamp}\n${request.body}".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun show(step: String) {
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== $step\n   ${texts.joinToString(" | ")}")
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun run() = PartnerApiStub().use { api ->
        ForwardSdk.initialize(ForwardConfig(clientId = "brokerdemo-app", signer = signer, apiBase = api.baseUrl))
        val customer = ForwardCustomer(mobile = "9876543210", pan = "ABCDE1234F")
        val holdings = listOf(ForwardHolding("INE002A01018", 40.0), ForwardHolding("INE040A01034", 30.0), ForwardHolding("INE009A01021", 12.0))
        var result: ForwardJourneyResult? = null
        rule.setContent { BrokerHome(customer, holdings) { result = it } }
        waitFor("Your loan")
        show("Opened")

        rule.onNodeWithText("Check").performClick()
        waitFor("Get loan")
        show("Check pressed")

        rule.onNodeWithText("Get loan").performClick()
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        JourneyBrowser.finish(rule.activity)
        println("== Journey result: $result")
        waitFor("Loan account")
        show("Loan screen after the journey")
    }
}
