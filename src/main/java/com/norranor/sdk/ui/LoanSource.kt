package com.norranor.sdk.ui

import com.norranor.sdk.ForwardWebView
import com.norranor.sdk.eligibility.EligibilityResult
import com.norranor.sdk.eligibility.ForwardHolding

/**
 * The data seam between the UI components and the SDK, abstracted so they can be previewed or
 * tested with a fake that returns canned values. In an app, pass [SdkSource].
 */
interface LoanSource {
    /** Evaluate the given holdings. Suspends; call it from a coroutine. */
    suspend fun checkEligibility(holdings: List<ForwardHolding>): EligibilityResult

    /**
     * Build the loan journey's [ForwardWebView.Request]. Suspends.
     *
     * [loanAmountRupees] is an optional requested amount in rupees; [title] is the in-sheet bar label.
     */
    suspend fun loanJourneyRequest(loanAmountRupees: Double?, title: String): ForwardWebView.Request
}
