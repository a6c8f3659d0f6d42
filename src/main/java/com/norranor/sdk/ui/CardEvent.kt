package com.norranor.sdk.ui

import com.norranor.sdk.ForwardWebView
import com.norranor.sdk.eligibility.EligibilityResult

/** One-shot outcomes of the card's ViewModel, routed by [EligibilityCardEventCollector]. */
internal sealed interface CardEvent {
    data class Checked(val result: EligibilityResult) : CardEvent
    data class Failed(val error: Throwable) : CardEvent
    data class OpenWebView(val request: ForwardWebView.Request) : CardEvent
}
