/*
 * Builds one security's eligibility from a JSON object; the package helpers turn absent fields
 * into empty, zero or default values rather than throwing.
 */
package com.norranor.sdk.eligibility

import java.math.BigInteger
import org.json.JSONObject

/**
 * Eligibility of a single security.
 * Money amounts are in paise.
 */
data class SecurityEligibility(
    val isin: String,
    val eligible: Boolean,
    val reasons: List<String>,
    val effectiveHaircutBps: Int?,
    val marketValuePaise: BigInteger?,
    val contributionPaise: BigInteger,
    val contributionFormatted: String,
) {
    companion object {
        /**
         * A missing marketValuePaise stays null while a missing contributionPaise becomes zero,
         * and eligible defaults to false; a haircut of 250.7 truncates to 250, while a string
         * haircut gives null.
         */
        fun fromJson(json: JSONObject) = SecurityEligibility(
            isin = json.stringOr("isin", ""),
            eligible = json.optBoolean("eligible"),
            reasons = json.optJSONArray("reasons").strings(),
            effectiveHaircutBps = if (json.isNull("effectiveHaircutBps")) null else json.opt("effectiveHaircutBps").let { (it as? Number)?.toInt() },
            marketValuePaise = if (json.isNull("marketValuePaise")) null else json.paise("marketValuePaise"),
            contributionPaise = json.paise("contributionPaise"),
            contributionFormatted = json.stringOr("contributionFormatted", "₹0"),
        )
    }
}
