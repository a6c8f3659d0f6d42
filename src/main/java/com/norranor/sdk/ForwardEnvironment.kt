/*
 * Maps each environment to its core API base, which ForwardConfig uses as the default apiBase;
 * Sandbox and Uat resolve to identical URLs.
 */
package com.norranor.sdk

/**
 * Which environment the lender talks to. Each resolves a default [apiBase]; supply an
 * explicit [ForwardConfig.apiBase] to target a custom endpoint.
 */
enum class ForwardEnvironment(val apiBase: String) {
    Production("https://api.lendco.example/core"),
    Sandbox("https://api-uat.lendco.example/core"),
    /** Alias of [Sandbox] — the same shared UAT endpoint. */
    Uat("https://api-uat.lendco.example/core"),
}
