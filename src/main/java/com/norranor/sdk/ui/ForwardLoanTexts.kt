package com.norranor.sdk.ui

/**
 * The copy the loan screen renders, as a plain data class so the host can localise or restyle it
 * without touching the composables. Every default below is English.
 */
data class ForwardLoanTexts(
    val title: String = "Your loan",
    val subtitle: String = "Loan against holdings · pull down to refresh",

    val loanAccount: String = "Loan account",
    val active: String = "Active",

    val readyToWithdraw: String = "Ready to withdraw",
    val available: String = "Available to withdraw",
    val withdrawn: (String) -> String = { "Withdrawn $it" },
    val limit: (String) -> String = { "Limit $it" },
    /** "<amount> on its way to your bank" — the caller formats the amount before passing it in. */
    val pendingDisbursement: (formattedAmount: String) -> String = { "$it on its way to your bank" },

    val interest: String = "Interest",
    val interestRate: String = "Interest rate",
    val dueNow: String = "Due now",
    val accruedNotDue: String = "Accrued, not yet due",
    val thisMonth: String = "This month so far",

    val charges: String = "Charges",
    val processingFee: String = "Processing fee",
    val outstandingCharges: String = "Outstanding charges",

    val collateral: String = "Collateral",
    val drawingPower: String = "Drawing power",

    /** Message for a loan that isn't active yet; the journey step may be null. */
    val notActive: (journeyStep: String?) -> String = { step ->
        if (step == null) "Your loan isn't active yet." else "Your loan isn't active yet. Current step: $step."
    },

    val errorTitle: String = "Couldn’t load your loan",
    val errorSubtitle: String = "Check your connection and try again.",
    val retryCta: String = "Try again",
)
