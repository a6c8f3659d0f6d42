/*
 * Turns an incoming deep link into a journey outcome, but only when it parses and matches the
 * configured return link; otherwise the caller gets null and can route the link elsewhere.
 */
package com.norranor.sdk

/**
 * Outcome of a hosted journey, decoded from the return link's query params
 * (`?lan=…&status=…`; see [ForwardConfig.returnUrl]).
 */
data class ForwardJourneyResult(
    val status: String,
    val lan: String? = null,
) {
    /** Whether the status is `live`. */
    val isLive: Boolean
        get() = status == "live"

    companion object {
        /**
         * Decode a result off the hosted page's return link. Returns `null` if [url] isn't the
         * return link given by [returnUrl], e.g. any other deep link the app handles.
         */
        fun fromReturnLink(url: String, returnUrl: String): ForwardJourneyResult? {
            val parsed = ReturnLink.parse(url) ?: return null
            // If the configured returnUrl itself cannot be parsed, every link yields null.
            val expected = ReturnLink.parse(returnUrl) ?: return null
            if (!parsed.sameTarget(expected)) return null
            // A missing or empty status becomes "unknown", so isLive is false; "?lan=L1" gives
            // status "unknown", lan "L1".
            val status = parsed.query["status"]?.takeIf { it.isNotEmpty() } ?: "unknown"
            // An empty lan maps to null, like an absent one.
            val lan = parsed.query["lan"]?.takeIf { it.isNotEmpty() }
            return ForwardJourneyResult(status, lan)
        }
    }
}
