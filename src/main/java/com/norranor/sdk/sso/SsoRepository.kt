/*
 * Posts the customer to the partner API's customer SSO endpoint and returns the hosted journey's
 * link, moved onto webBase when one is configured. The customer ref falls back to one derived from
 * the mobile, the same one ForwardSdk.fetchLoanDetails looks the loan up by.
 */
package com.norranor.sdk.sso

import com.norranor.sdk.network.ForwardApiException
import com.norranor.sdk.network.ForwardPartnerClient
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/** Starts a customer's hosted loan journey via POST /api/v1/customer/sso. */
class SsoRepository(
    private val client: ForwardPartnerClient,
    private val externalPartnerId: String,
    private val webBase: String,
) {
    /** The hosted journey's link. */
    data class SsoLink(val url: String)

    suspend fun initiateCustomerSso(
        mobile: String,
        pan: String?,
        loanAmountRupees: Double?,
        customerRef: String?,
        email: String?,
    ): SsoLink {
        val body = JSONObject()
            .put("externalPartnerId", externalPartnerId)
            .put("externalCustomerId", customerRef?.trim()?.ifEmpty { null } ?: externalCustomerRef(mobile))
            .put("mobile", mobile)
            .put("pan", pan)
            .put("email", email)
        if (loanAmountRupees != null) body.put("loanAmountRupees", loanAmountRupees)
        val url = client.post("/api/v1/customer/sso", body).optString("url")
        if (url.isEmpty()) throw ForwardApiException("The partner API gave no journey link.")
        if (webBase.isEmpty()) return SsoLink(url)
        // The journey pages live under webBase: keep the link's path and query, move its origin.
        val link = URI(url)
        return SsoLink(webBase.trimEnd('/') + link.rawPath + (link.rawQuery?.let { "?$it" } ?: ""))
    }

    companion object {
        /** A stable customer ref for [mobile]: its digits, hashed, so the same mobile gives the same ref. */
        fun externalCustomerRef(mobile: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(mobile.filter(Char::isDigit).toByteArray())
            return "MOB-" + digest.take(10).joinToString("") { "%02x".format(it) }
        }
    }
}
