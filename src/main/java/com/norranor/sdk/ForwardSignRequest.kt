package com.norranor.sdk

/** Request handed to a [ForwardSigner]. */
data class ForwardSignRequest(
    /** HTTP method. */
    val method: String,
    /** Request path. */
    val path: String,
    /** Request timestamp. */
    val timestamp: String,
    /** Request body. */
    val body: String,
)
