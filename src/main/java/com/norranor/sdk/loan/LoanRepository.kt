/*
 * Builds the request body from the fixed partner id and a trimmed customer reference, posts it
 * through the shared client, and maps the returned JSON into ForwardLoanDetails.
 */
package com.norranor.sdk.loan

import com.norranor.sdk.network.ForwardApiException
import com.norranor.sdk.network.ForwardPartnerClient
import org.json.JSONObject

/**
 * Fetches loan state via POST /api/v1/customer/details, sending the customer reference as
 * externalCustomerId.
 */
class LoanRepository(
    private val client: ForwardPartnerClient,
    private val externalPartnerId: String
) {
    /**
     * @param customerRef the customer reference, sent as externalCustomerId; it is trimmed and must not be blank.
     */
    suspend fun fetchLoanDetails(customerRef: String): ForwardLoanDetails {
        val ref = customerRef.trim()
        // Blank input fails locally before any network call.
        if (ref.isEmpty()) throw ForwardApiException("No customer reference to look up.")

        val body = JSONObject()
            .put("externalPartnerId", externalPartnerId)
            .put("externalCustomerId", ref)

        // The client's result goes straight to fromJson, which tolerates missing fields.
        val dataJson = client.post("/api/v1/customer/details", body)
        return ForwardLoanDetails.fromJson(dataJson)
    }
}
