package com.norranor.sdk

/**
 * Customer pre-fill for a hosted journey.
 */
data class ForwardCustomer(
    val mobile: String,
    val pan: String? = null,
    val customerRef: String? = null,
    /** Optional consumer email. */
    val email: String? = null,
)
