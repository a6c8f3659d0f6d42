/*
 * Holds the decoded eligibility reply and derives a count and a rupee figure from it. fromJson
 * reads each field leniently, so missing keys give defaults instead of errors.
 */
package com.norranor.sdk.eligibility

import org.json.JSONArray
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
            reasons = json.optJSONArray("reasons").strings(),
            borrowingPowerPaise = json.paise("borrowingPowerPaise"),
            borrowingPowerFormatted = json.stringOr("borrowingPowerFormatted", "₹0"),
            securities = json.optJSONArray("securities")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .map { SecurityEligibility.fromJson(it) }
            } ?: emptyList(),
        )
    }
}

/*
 * Helpers read optional JSON fields with fallbacks, returning a list, an amount or a string rather
 * than null.
 */
// ── JSON helpers (package-internal) ──────────────────────────
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { opt(it).toString() }

/**
 * Numbers or numeric text parse; a value such as "12.5", or a missing key, gives zero.
 */
internal fun JSONObject.paise(key: String): BigInteger =
    if (isNull(key)) BigInteger.ZERO else opt(key).toString().toBigIntegerOrNull() ?: BigInteger.ZERO

/**
 * Non-string values also fall back.
 */
internal fun JSONObject.stringOr(key: String, fallback: String): String =
    if (isNull(key)) fallback else (opt(key) as? String) ?: fallback
