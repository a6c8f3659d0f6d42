/*
 * Filters and caps holdings into an isin/quantity JSON body, posts it to the eligibility endpoint
 * through the client, and turns the reply into an EligibilityResult.
 */
package com.norranor.sdk.eligibility

import com.norranor.sdk.network.ForwardApiException
import com.norranor.sdk.network.ForwardPartnerClient
import org.json.JSONArray
import org.json.JSONObject

/** Fetches pledge eligibility (borrowing power + per-security result). */
class EligibilityRepository(private val client: ForwardPartnerClient) {

    /** [lines] with blank ISIN or non-positive quantity are dropped; capped at [MAX_LINES]. */
    suspend fun checkEligibility(lines: List<ForwardHolding>): EligibilityResult {
        // Filtering runs before take, so the cap counts only usable lines; quantity is sent as
        // quantityText.
        val securities = lines
            .filter { it.isin.isNotEmpty() && it.quantity > 0 }
            .take(MAX_LINES)
            .map { JSONObject().put("isin", it.isin).put("quantity", it.quantityText) }
        // Thrown before any request when the input was empty or every line was filtered out.
        if (securities.isEmpty()) throw ForwardApiException("No holdings to check.")

        val body = JSONObject().put("securities", JSONArray(securities))
        val data = client.post("/api/v1/eligibility", body)
        return EligibilityResult.fromJson(data)
    }

    companion object {
        /** Cap on holdings sent to the eligibility endpoint per request. */
        const val MAX_LINES = 200
    }
}
