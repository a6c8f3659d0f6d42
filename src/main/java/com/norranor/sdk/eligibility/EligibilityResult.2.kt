/*
 * Helpers read optional JSON fields with fallbacks, returning a list, an amount or a string rather
 * than null.
 */
package com.norranor.sdk.eligibility

import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

// ── JSON helpers (package-internal) ──────────────────────────
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { opt(it).toString() }

/**
 * Numbers or numeric text parse; a value such as "12.5", or a missing key, gives zero.
 */
internal fun JSONObject.paise(key: String): BigInteger =
    if (isNull(key)) BigInteger.ZERO else opt(key).toString().toBigIntegerOrNull() ?: BigInteger.ZERO

/**
 * Non-string values also fall back.
 */
internal fun JSONObject.stringOr(key: String, fallback: String): String =
    if (isNull(key)) fallback else (opt(key) as? String) ?: fallback
