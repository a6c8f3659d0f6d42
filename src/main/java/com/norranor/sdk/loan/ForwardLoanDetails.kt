/*
 * Turns the backend's loan JSON into an immutable model whose derived properties answer liveness,
 * amount-due and rupee questions. fromJson reads every field through three private readers that
 * turn absent, null, blank or malformed values into defaults instead of throwing.
 */
package com.norranor.sdk.loan

import org.json.JSONObject

/**
 * The partner-visible loan state returned by the Forward backend. All monetary values are integer **paise**.
 *
 * - Use [isLive] for "LAN exists", [hasStarted] for "a step has been started or a LAN exists".
 */
data class ForwardLoanDetails(
    val lan: String? = null,
    val currentStep: String? = null,
    val applicationStatus: String? = null,
    val sanctionedPaise: Long = 0L,
    val disbursedPaise: Long = 0L,
    val pendingDisbursementPaise: Long = 0L,
    val availablePaise: Long = 0L,
    val drawingPowerPaise: Long = 0L,
    val processingFeesPaise: Long = 0L,
    val interestRateBps: Int? = null,
    val interestDuePaise: Long = 0L,
    val interestAccruedNotDuePaise: Long = 0L,
    val outstandingChargesPaise: Long = 0L,
    val currentMonthlyInterestPaise: Long = 0L,
) {
    val isLive: Boolean get() = !lan.isNullOrEmpty()
    /**
     * A started step with no LAN still counts, so hasStarted can be true while isLive is false.
     */
    val hasStarted: Boolean get() = currentStep != null || isLive
    /**
     * Interest already due plus unpaid charges, so 5000 + 250 gives 5250 paise; interest accrued
     * but not yet due is left out.
     */
    val dueNowPaise: Long get() = interestDuePaise + outstandingChargesPaise
    /**
     * Floating-point rupees derived from the paise field, so 12345 paise reads as 123.45.
     */
    val availableRupees: Double get() = availablePaise / 100.0
    val sanctionedRupees: Double get() = sanctionedPaise / 100.0

    companion object {
        /** Maps the backend's JSON object onto the typed model. */
        fun fromJson(json: JSONObject): ForwardLoanDetails = ForwardLoanDetails(
            lan = json.text("lan"),
            currentStep = json.text("currentStep"),
            applicationStatus = json.text("applicationStatus"),
            sanctionedPaise = json.paise("sanctionedAmountPaise"),
            disbursedPaise = json.paise("disbursedAmountPaise"),
            pendingDisbursementPaise = json.paise("pendingDisbursementPaise"),
            availablePaise = json.paise("remainingAmountPaise"),
            drawingPowerPaise = json.paise("drawingPowerPaise"),
            processingFeesPaise = json.paise("processingFeesPaise"),
            interestRateBps = json.int("interestRateBps"),
            interestDuePaise = json.paise("interestDuePaise"),
            interestAccruedNotDuePaise = json.paise("interestAccruedNotDuePaise"),
            outstandingChargesPaise = json.paise("outstandingChargesPaise"),
            currentMonthlyInterestPaise = json.paise("currentMonthlyInterestPaise"),
        )
    }
}

/**
 * Only JSON strings are kept; a number or boolean under the key, or a whitespace-only string,
 * becomes null.
 */
private fun JSONObject.text(key: String): String? =
    if (isNull(key)) null else (opt(key) as? String)?.trim()?.ifEmpty { null }

/**
 * Numbers are truncated, so 1500.7 becomes 1500; numeric strings such as " 2500 " parse to 2500,
 * and absent, null or unparseable values yield 0.
 */
private fun JSONObject.paise(key: String): Long = when (val v = if (isNull(key)) null else opt(key)) {
    is Number -> v.toLong()
    null -> 0L
    else -> v.toString().trim().toLongOrNull() ?: 0L
}

/**
 * Unlike paise, an absent or unparseable rate stays null rather than becoming 0, so a missing rate
 * can be told apart from a zero one.
 */
private fun JSONObject.int(key: String): Int? = when (val v = if (isNull(key)) null else opt(key)) {
    is Number -> v.toInt()
    null -> null
    else -> v.toString().trim().toIntOrNull()
}
