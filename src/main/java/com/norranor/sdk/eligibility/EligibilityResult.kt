/*
 * Holds the decoded eligibility reply and derives a count and a rupee figure from it. fromJson
 * reads each field leniently, so missing keys give defaults instead of errors.
 */
package com.norranor.sdk.eligibility

import org.json.JSONObject
import java.math.BigInteger

/**
 * Portfolio pledge eligibility. Monetary amounts are integer [BigInteger] paise;
 * [borrowingPowerFormatted] is the server's rupee display string, used verbatim.
 */
data class EligibilityResult(
    val portfolioEligible: Boolean,
    val reasons: List<String>,
    val borrowingPowerPaise: BigInteger,
    val borrowingPowerFormatted: String,
    val securities: List<SecurityEligibility>,
) {
    /**
     * Counts securities flagged eligible, from zero up to securities.size.
     */
    val eligibleCount: Int get() = securities.count { it.eligible }

    /** Borrowing power in rupees, for display. */
    val borrowingPowerRupees: Double get() = borrowingPowerPaise.toDouble() / 100.0

    companion object {
        /**
         * A missing portfolioEligible reads as false and a missing formatted amount as "₹0".
         * Securities entries that are not JSON objects are skipped.
         */
        fun fromJson(json: JSONObject): EligibilityResult = EligibilityResult(
            portfolioEligible = json.optBoolean("portfolioEligible"),
            reasons = strings(json.optJSONArray("reasons")),
            borrowingPowerPaise = paise(json, "borrowingPowerPaise"),
            borrowingPowerFormatted = stringOr(json, "borrowingPowerFormatted", "₹0"),
            securities = json.optJSONArray("securities")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .map { SecurityEligibility.fromJson(it) }
            } ?: emptyList(),
        )
    }
}
