/*
 * Holds the settings for a hosted loan journey and refuses to build when returnUrl fails
 * ReturnLink.isValid, so every instance carries an accepted return link. apiBase takes its default
 * from environment once, at construction, so copy(environment = ForwardEnvironment.Sandbox) keeps
 * the old apiBase unless apiBase is passed too.
 */
package com.norranor.sdk

/**
 * Endpoints and credentials for the hosted loan journey.
 *
 * Treat the [signer] exactly like the client secret it signs with.
 */
data class ForwardConfig(
    /** The broker's client id. */
    val clientId: String,
    /** Signs hosted-link requests with the broker's request key. */
    val signer: ForwardSigner,
    /**
     * The redirect target a finished journey returns to — your app's deep link. Must be a
     * valid return link.
     */
    val returnUrl: String = DEFAULT_RETURN_URL,
    /** Code identifying this broker's hosted page. Demo app: "BROKERDEMO". */
    val externalPartnerId: String = DEFAULT_EXTERNAL_PARTNER_ID,
    /** The environment to talk to. Defaults to [ForwardEnvironment.Production]. */
    val environment: ForwardEnvironment = ForwardEnvironment.Production,
    /** Core API base URL. Defaults to [environment]'s API; override for a custom endpoint. */
    val apiBase: String = environment.apiBase,
    /** Base of the journey pages. */
    val webBase: String = "",
) {
    init {
        // Runs after every parameter default is applied, so DEFAULT_RETURN_URL is checked as well;
        // a failure throws IllegalArgumentException with this message.
        require(ReturnLink.isValid(returnUrl)) {
            "ForwardConfig.returnUrl \"$returnUrl\" is not a valid return link. " +
                "Use the app URL registered with Lendco, e.g. \"yourapp://lendco/loan-done\"."
        }
    }

    /**
     * Looks only at clientId being non-empty; the signer is never inspected.
     */
    val hasCredentials: Boolean get() = clientId.isNotEmpty()

    /** Leaves out the [signer]. */
    override fun toString(): String =
        "ForwardConfig(externalPartnerId=$externalPartnerId, environment=$environment, apiBase=$apiBase, " +
            "clientId=$clientId, webBase=$webBase, returnUrl=$returnUrl)"

    companion object {
        /** The demo app's return link. */
        const val DEFAULT_RETURN_URL = "brokerdemo://loan-done"
        const val DEFAULT_EXTERNAL_PARTNER_ID = "BROKERDEMO"
    }
}
