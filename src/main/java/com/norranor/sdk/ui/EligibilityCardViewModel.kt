/*
 * Drives an eligibility card. check() asks the LoanSource for eligibility and publishes Checking,
 * then Checked or Failure, through state, while getLoan() fetches a loan journey request and emits
 * it for a web view. Outcomes also go out as one-shot CardEvents, separate from the replayable
 * state. Each action has its own re-entry guard.
 */
package com.norranor.sdk.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norranor.sdk.eligibility.ForwardHolding
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Headless ViewModel behind the bundled eligibility UIs. It owns the fetch,
 * the mutation guards, and the resulting state.
 */
internal class EligibilityCardViewModel(
    var source: LoanSource,
) : ViewModel() {

    private val _state = MutableStateFlow<CardState>(CardState.Initial)
    val state: StateFlow<CardState> = _state.asStateFlow()

    /**
     * True for the full duration of a loan journey request; further
     * [getLoan] calls are ignored while it's set.
     */
    private val _openingLoan = MutableStateFlow(false)
    val openingLoan: StateFlow<Boolean> = _openingLoan.asStateFlow()

    /**
     * Buffered, so events sent with no active collector are queued up to capacity. receiveAsFlow
     * hands each event to a single collector.
     */
    private val _events = Channel<CardEvent>(Channel.BUFFERED)
    val events: Flow<CardEvent> = _events.receiveAsFlow()

    /** The holdings from the last successful check. */
    var checkedHoldings: List<ForwardHolding>? = null
        private set

    /**
     * Runs one eligibility check per invocation, ignoring re-entrant callers:
     * if a check is already in flight it is preserved rather than restarted.
     */
    fun check(holdings: List<ForwardHolding>) {
        // Only an in-flight check blocks. Checked or Failure allow a new check, so retrying after
        // a failure works.
        if (_state.value == CardState.Checking) return
        viewModelScope.launch {
            _state.value = CardState.Checking
            try {
                val result = source.checkEligibility(holdings)
                // Set only after success, so a failed check keeps the previous holdings.
                checkedHoldings = holdings
                _state.value = CardState.Checked(result)
                _events.send(CardEvent.Checked(result))
            } catch (error: Exception) {
                // Falls back to generic text when the message is null. The full error still goes
                // out in the event.
                _state.value = CardState.Failure(error.message ?: "Something went wrong")
                _events.send(CardEvent.Failed(error))
            }
        }
    }

    fun getLoan(loanAmountRupees: Double?, webViewTitle: String) {
        if (_openingLoan.value) return
        viewModelScope.launch {
            _openingLoan.value = true
            try {
                val request = source.loanJourneyRequest(loanAmountRupees, webViewTitle)
                _events.send(CardEvent.OpenWebView(request))
            } catch (error: Exception) {
                // Surfaced as an event instead of crashing the card.
                _events.send(CardEvent.Failed(error))
            } finally {
                // Runs on success, failure or cancellation, so the flag never stays stuck and
                // block later getLoan calls.
                _openingLoan.value = false
            }
        }
    }
}
