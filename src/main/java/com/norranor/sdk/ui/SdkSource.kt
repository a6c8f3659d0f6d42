/*
 * Adapts a live ForwardSdk to LoanSource, fixing one customer at construction so UI callers never
 * pass it; each method forwards straight to the SDK and keeps no state of its own.
 */
package com.norranor.sdk.ui

import com.norranor.sdk.ForwardCustomer
import com.norranor.sdk.ForwardSdk
import com.norranor.sdk.ForwardWebView
import com.norranor.sdk.eligibility.EligibilityResult
import com.norranor.sdk.eligibility.ForwardHolding

/**
 * The [LoanSource] backed by a live [ForwardSdk]: a thin adapter that forwards each call.
 */
class SdkSource(
    private val sdk: ForwardSdk,
    private val customer: ForwardCustomer,
) : LoanSource {

    /**
     * Holdings go to the SDK unchanged, without the stored customer.
     */
    override suspend fun checkEligibility(holdings: List<ForwardHolding>): EligibilityResult =
        sdk.checkEligibility(holdings)

    /**
     * Prepends the stored customer to the caller's amount and title; a null amount is passed
     * through as is.
     */
    override suspend fun loanJourneyRequest(
        loanAmountRupees: Double?,
        title: String,
    ): ForwardWebView.Request = sdk.loanJourneyRequest(customer, loanAmountRupees, title)
}
