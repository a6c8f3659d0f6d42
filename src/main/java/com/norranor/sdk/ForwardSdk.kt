/*
 * Bundles a partner client and three repositories behind one facade, and keeps a process-wide
 * shared instance. Eligibility checks and loan-detail lookups go straight to their repositories.
 * The loan journey runs the customer SSO first, then wraps the returned link with a title and the
 * config's returnUrl into a WebView request. Pending-journey state is kept by JourneyPending per
 * Context, and resumeJourneyRequest rebuilds a request only while that flag is set. initialize
 * must run before getInstance, or getInstance throws.
 */
package com.norranor.sdk

import android.content.Context

import com.norranor.sdk.eligibility.EligibilityRepository
import com.norranor.sdk.eligibility.EligibilityResult
import com.norranor.sdk.eligibility.ForwardHolding
import com.norranor.sdk.loan.ForwardLoanDetails
import com.norranor.sdk.loan.LoanRepository
import com.norranor.sdk.network.ForwardPartnerClient
import com.norranor.sdk.sso.SsoRepository

/**
 * The Forward SDK entry point.
 *
 * Call [initialize] once (e.g. in `Application.onCreate`), then use [getInstance]:
 *
 * ```kotlin
 * ForwardSdk.initialize(config)
 * val sdk = ForwardSdk.getInstance()
 * val eligibility = sdk.checkEligibility(holdings)
 * val request = sdk.loanJourneyRequest(customer)
 * // launch with ForwardWebView.Contract
 * ```
 */
class ForwardSdk(
    val config: ForwardConfig,
    client: ForwardPartnerClient = ForwardPartnerClient(config),
) {
    /**
     * All three repositories share one client, which by default is built from the same config, so
     * a single configuration governs every network call.
     */
    val eligibility = EligibilityRepository(client)
    /**
     * Only the SSO repository receives webBase; both it and the loan repository are scoped by
     * externalPartnerId.
     */
    val sso = SsoRepository(client, config.externalPartnerId, config.webBase)
    val loan = LoanRepository(client, config.externalPartnerId)

    /** Checks eligibility for the given holdings. */
    suspend fun checkEligibility(lines: List<ForwardHolding>): EligibilityResult =
        eligibility.checkEligibility(lines)

    /**
     * Loan details for [customer], keyed by their customer ref, or by one derived from the
     * mobile when no ref is given.
     */
    suspend fun fetchLoanDetails(customer: ForwardCustomer): ForwardLoanDetails =
        loan.fetchLoanDetails(customerRef(customer))

    /** Whether a journey launched via [loanJourneyRequest] is still marked as pending on this install. */
    fun hasPendingJourney(context: Context): Boolean = JourneyPending.isPending(context)

    /**
     * Returns `null` if nothing is pending; otherwise a fresh [ForwardWebView.Request] built the
     * same way as [loanJourneyRequest]. The caller launches the activity.
     *
     * ```kotlin
     * val pending = sdk.resumeJourneyRequest(context, customer)
     * if (pending != null) webViewLauncher.launch(pending)
     * ```
     */
    suspend fun resumeJourneyRequest(
        context: Context,
        customer: ForwardCustomer,
        loanAmountRupees: Double? = null,
        title: String = "Loan against holdings",
    ): ForwardWebView.Request? =
        if (hasPendingJourney(context)) loanJourneyRequest(customer, loanAmountRupees, title) else null

    /** Clears the persisted pending-journey flag. */
    fun clearPendingJourney(context: Context) = JourneyPending.set(context, false)

    /**
     * Runs the customer SSO and returns a ready-to-launch [ForwardWebView.Request] with the
     * SSO link, the given [title] and [ForwardConfig.returnUrl], for use with
     * [ForwardWebView.Contract]. [loanAmountRupees] is passed along to the SSO call.
     */
    suspend fun loanJourneyRequest(
        customer: ForwardCustomer,
        loanAmountRupees: Double? = null,
        title: String = "Loan against holdings",
    ): ForwardWebView.Request {
        // Every call, including one made through resumeJourneyRequest, runs a fresh SSO, so no
        // link is reused between launches. The customer ref is passed as given here, possibly null
        // or blank, while fetchLoanDetails falls back to the ref derived from the mobile.
        val link = sso.initiateCustomerSso(
            mobile = customer.mobile,
            pan = customer.pan,
            loanAmountRupees = loanAmountRupees,
            customerRef = customer.customerRef,
            email = customer.email,
        )
        // The caller controls the title, but returnUrl always comes from config, so the default in
        // Request never applies on this path.
        return ForwardWebView.Request(url = link.url, title = title, returnUrl = config.returnUrl)
    }

    /**
     * The instance stored here is the one getInstance returns; calling initialize again builds a
     * new ForwardSdk with its own client and replaces it.
     */
    companion object {
        /**
         * Makes a write from initialize on one thread visible to getInstance on another; there is
         * no locking, so concurrent initialize calls each build an instance and the later write
         * stays.
         */
        @Volatile
        private var shared: ForwardSdk? = null

        /**
         * Configures the SDK and stores it as the shared instance. Repeated calls replace the instance.
         */
        fun initialize(config: ForwardConfig): ForwardSdk = ForwardSdk(config).also { shared = it }

        /** Whether [initialize] has been called. */
        fun isInitialized(): Boolean = shared != null

        /**
         * The shared SDK instance set by [initialize].
         *
         * @throws IllegalStateException if the SDK has not been initialized.
         */
        fun getInstance(): ForwardSdk = shared ?: error(
            "ForwardSdk is not initialized. Call ForwardSdk.initialize(config) at app start " +
                "(e.g. in Application.onCreate), or pass `config = ForwardConfig(...)` " +
                "to the card."
        )
    }

    // The integrator's customer ref if non-blank, otherwise the one SsoRepository derives from the mobile.
    private fun customerRef(customer: ForwardCustomer): String =
        customer.customerRef?.takeIf { it.isNotBlank() }
            ?: SsoRepository.externalCustomerRef(customer.mobile)
}
