package com.norranor.sdk.ui

import com.norranor.sdk.eligibility.EligibilityResult

/** What the eligibility card shows: before a check, while it runs, its result, or its failure. */
sealed interface CardState {
    data object Initial : CardState
    data object Checking : CardState
    data class Checked(val result: EligibilityResult) : CardState
    data class Failure(val message: String) : CardState
}
