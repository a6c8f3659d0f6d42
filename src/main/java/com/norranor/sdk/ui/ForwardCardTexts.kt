package com.norranor.sdk.ui

import androidx.compose.runtime.Immutable

/**
 * Strings shown by the eligibility card. Replace any value with a translated string and pass the
 * instance to the card.
 */
@Immutable
data class ForwardCardTexts(
    /** Card heading. */
    val title: String = "Loan against holdings",
    /** Subtitle shown before eligibility has been checked. */
    val checkSubtitle: String = "Check how much you can borrow",
    /** Button that starts the eligibility check. */
    val checkCta: String = "Check",
    /** Subtitle while the eligibility check runs. */
    val checkingSubtitle: String = "Checking your holdings…",
    /** Eligible-state headline; receives the limit. */
    val eligibleTitle: (limit: String) -> String = { "Borrow up to $it" },
    /** Eligible-state subtitle; receives (eligible holdings, total holdings) counts. */
    val eligibleSubtitle: (eligible: Int, total: Int) -> String = { eligible, total ->
        "$eligible of $total holdings eligible"
    },
    /** Eligible-state button. */
    val getLoanCta: String = "Get loan",
    /** Ineligible-state headline. */
    val notEligibleTitle: String = "Not eligible right now",
    /** Ineligible-state subtitle. */
    val notEligibleSubtitle: String = "Holdings can’t be used for a loan yet",
    /** Ineligible-state button. */
    val recheckCta: String = "Recheck",
    /** Error-state headline. */
    val errorTitle: String = "Couldn’t check eligibility",
    /** Error-state button. */
    val retryCta: String = "Retry",
    /** Web view top-bar title. */
    val webViewTitle: String = "Loan against holdings",
)
