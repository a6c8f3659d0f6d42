package com.norranor.sdk

/**
 * Produces a signature for a partner API request.
 *
 * [sign] is a `suspend` function so implementations can perform async work; a synchronous
 * implementation simply never suspends.
 */
fun interface ForwardSigner {
    /** Returns the signature for [request]. */
    suspend fun sign(request: ForwardSignRequest): String
}
