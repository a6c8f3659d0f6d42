package com.norranor.sdk

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.norranor.sdk.eligibility.ForwardHolding
import com.norranor.stubs.PartnerApiStub

/** A host app's config for the SDK against [stub]; the signer stands in for the host's own. */
fun stubConfig(
    stub: PartnerApiStub,
    clientId: String = "broker-1",
    signer: ForwardSigner = ForwardSigner { "sig:${it.method}:${it.path}:${it.timestamp}:${it.body.hashCode()}" },
) = ForwardConfig(clientId = clientId, signer = signer, apiBase = stub.baseUrl)

/** Three approved holdings worth ₹102,700 of borrowing power, and one the stand-in doesn't know. */
val holdings = listOf(
    ForwardHolding("INE002A01018", 40.0),
    ForwardHolding("INE040A01034", 30.0),
    ForwardHolding("INE009A01021", 20.0),
    ForwardHolding("XX0000000000", 5.0),
)

/** Approved, but worth less than the stand-in's minimum. */
val smallHoldings = listOf(ForwardHolding("INF846K01DP8", 100.0))

/** Waits until a node shows [text] (or, with [substring], a text holding it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
