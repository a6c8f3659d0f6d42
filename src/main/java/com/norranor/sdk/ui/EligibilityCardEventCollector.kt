/*
 * Hands each card event from a flow to exactly one sink: a checked result or a failure goes to the
 * matching caller lambda held in State, and a web-view request goes to the activity-result
 * launcher, whose result returns through that launcher rather than this collector.
 */
package com.norranor.sdk.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

import com.norranor.sdk.ForwardJourneyResult
import com.norranor.sdk.ForwardWebView
import com.norranor.sdk.eligibility.EligibilityResult

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes [CardEvent]s to the caller's eligibility lambdas and the loan-journey web view.
 * Reads the state holders at emit time, so the latest lambdas are used.
 */
internal class EligibilityCardEventCollector(
    private val webViewLauncher: ManagedActivityResultLauncher<ForwardWebView.Request, ForwardJourneyResult?>,
    private val onEligibilityCheckedState: State<(EligibilityResult) -> Unit>,
    private val onErrorState: State<(Throwable) -> Unit>,
) : FlowCollector<CardEvent> {
    /**
     * Nothing here suspends; each branch makes a plain call on the collecting coroutine, so event
     * order is kept.
     */
    override suspend fun emit(event: CardEvent) {
        when (event) {
            is CardEvent.Checked -> onEligibilityCheckedState.value(event.result)
            is CardEvent.Failed -> onErrorState.value(event.error)
            is CardEvent.OpenWebView -> webViewLauncher.launch(event.request)
        }
    }
}
