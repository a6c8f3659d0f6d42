/*
 * Splits a URL string with one regex into a lowercased scheme, a normalised host, a path without
 * trailing slashes and decoded query pairs, then compares links by scheme, host and path alone.
 * isValid builds on parse and also rejects blocked schemes and links with neither host nor path.
 */
package com.norranor.sdk

import java.net.URLDecoder
import java.util.Locale

/**
 * A URL decomposed for comparison and validation.
 *
 * Only scheme, normalised host and normalised path are compared — the query string
 * and fragment are ignored. A malformed URL yields null from [parse] and false
 * from [isValid].
 */
data class ReturnLink(
    val scheme: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
) {
    /** True if [other] targets the same scheme + host + path (query and fragment ignored). */
    fun sameTarget(other: ReturnLink): Boolean =
        scheme == other.scheme && host == other.host && path == other.path

    companion object {
        // scheme://authority/path?query#fragment — authority is optional so
        // scheme-only URIs (intent:, myapp:, myapp:?token=...) still parse.
        private val URL_RE = Regex("^([a-zA-Z][a-zA-Z0-9+.\\-]*):(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#.*)?$")
        /**
         * Checked after parse lowercases the scheme, so "JavaScript:" is rejected too.
         */
        private val BLOCKED = setOf("javascript", "data", "vbscript", "file", "blob", "about", "content")

        /** Parse [url], or null when malformed. */
        fun parse(url: String): ReturnLink? {
            val m = URL_RE.matchEntire(url.trim()) ?: return null
            val (scheme, authority, path, query) = m.destructured
            // Only the scheme's own default port is dropped: 443 is kept on http, 80 on https.
            val host = authority.substringAfterLast('@').lowercase(Locale.ROOT)
                .removeSuffix(if (scheme.equals("http", ignoreCase = true)) "" else ":443")
                .removeSuffix(if (scheme.equals("https", ignoreCase = true)) "" else ":80")
            return ReturnLink(
                scheme = scheme.lowercase(Locale.ROOT),
                host = host,
                path = path.trimEnd('/'),
                query = parseQuery(query),
            )
        }

        /**
         * True when [url] parses, uses a scheme that is not blocked (executable or
         * local-content schemes), and has either a non-empty host or path.
         */
        fun isValid(url: String): Boolean {
            val parsed = parse(url) ?: return false
            if (parsed.scheme in BLOCKED) return false
            // A scheme-only link such as "myapp:?token=x" parses with empty host and path, so it
            // fails here.
            return parsed.host.isNotEmpty() || parsed.path.isNotEmpty()
        }

        private fun parseQuery(query: String): Map<String, String> =
            query.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                // A bare key like "flag" maps to ""; only the first '=' splits, so "k=a=b" keeps
                // "a=b".
                val value = if ('=' in pair) pair.substringAfter('=') else ""
                // associate keeps the last pair for a repeated key: "a=1&a=2" gives a to "2".
                decode(key) to decode(value)
            }

        private fun decode(s: String): String =
            try {
                // URLDecoder turns '+' into a space and throws on a malformed escape, in which
                // case the raw text is returned.
                URLDecoder.decode(s, "UTF-8")
            } catch (_: IllegalArgumentException) {
                s
            }
    }
}
