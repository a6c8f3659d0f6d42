/*
 * Stand-in for the lender's partner API, which can't be had here: a small working HTTP server on
 * this machine (127.0.0.1, a free port) for the tests and the example. It serves only what the SDK
 * calls, computed from each request: eligibility from its table of approved securities, the
 * customer SSO, the hosted journey page that makes the loan, and the customer's loan details.
 */
package com.norranor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The partner API stand-in. [returnUrl] is the partner's return link, as the lender has it
 * registered; a finished journey redirects there with `?lan=…&status=live`.
 */
class PartnerApiStub(private val returnUrl: String = "brokerdemo://loan-done") : AutoCloseable {

    /** An approved security: its price in paise and the haircut taken off its value, in basis points. */
    private class Approved(val pricePaise: Long, val haircutBps: Int)

    /** A started journey: the loan key of the customer it makes the loan for, and the amount. */
    private class Journey(val key: String, val amountPaise: Long)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val journeys = ConcurrentHashMap<String, Journey>()
    private val loans = ConcurrentHashMap<String, JSONObject>()

    /** An API request as it arrived. */
    data class Received(val path: String, val headers: Map<String, String>, val body: String)

    /** Every API request, as received. */
    val requests: MutableList<Received> = mutableListOf()

    /** Where the API answers; the run's `ForwardConfig.apiBase`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/") { exchange -> api(exchange) }
        server.createContext("/journey/") { exchange -> journey(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun api(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        val path = exchange.requestURI.path
        synchronized(requests) {
            requests += Received(path, headers.keys.associate { it.lowercase() to headers.getFirst(it) }, body)
        }
        if (headers.getFirst("X-Client-Id").isNullOrEmpty() || headers.getFirst("X-Signature").isNullOrEmpty()) {
            return reply(exchange, 401, JSONObject().put("success", false).put("message", "Missing client id or signature."))
        }
        val json = try { JSONObject(body) } catch (e: Exception) { null }
        val data = when {
            json == null -> null
            path == "/api/v1/eligibility" -> eligibility(json.optJSONArray("securities") ?: JSONArray())
            path == "/api/v1/customer/details" -> key(json)?.let { loans[it] ?: JSONObject() }
            path == "/api/v1/customer/sso" -> sso(json)
            else -> return reply(exchange, 404, JSONObject().put("success", false).put("message", "No such endpoint: $path"))
        } ?: return reply(exchange, 400, JSONObject().put("success", false).put("message", "Bad request."))
        reply(exchange, 200, JSONObject().put("success", true).put("data", data))
    }

    private fun eligibility(securities: JSONArray): JSONObject {
        var total = 0L
        val results = JSONArray()
        for (i in 0 until securities.length()) {
            val line = securities.getJSONObject(i)
            val isin = line.optString("isin")
            val approved = APPROVED[isin]
            val result = JSONObject().put("isin", isin)
            if (approved == null) {
                results.put(
                    result.put("eligible", false).put("reasons", JSONArray().put("$isin is not on the approved list"))
                        .put("contributionPaise", 0).put("contributionFormatted", rupees(0)),
                )
                continue
            }
            val value = (line.optString("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO).multiply(BigDecimal(approved.pricePaise))
                .setScale(0, RoundingMode.DOWN).toLong()
            val contribution = value * (10_000 - approved.haircutBps) / 10_000
            total += contribution
            results.put(
                result.put("eligible", true).put("reasons", JSONArray()).put("effectiveHaircutBps", approved.haircutBps)
                    .put("marketValuePaise", value).put("contributionPaise", contribution)
                    .put("contributionFormatted", rupees(contribution)),
            )
        }
        val eligible = total >= MINIMUM_PAISE
        return JSONObject()
            .put("portfolioEligible", eligible)
            .put("reasons", if (eligible) JSONArray() else JSONArray().put("Total eligible value is below the ${rupees(MINIMUM_PAISE)} minimum"))
            .put("borrowingPowerPaise", total)
            .put("borrowingPowerFormatted", rupees(total))
            .put("securities", results)
    }

    private fun sso(json: JSONObject): JSONObject? {
        val key = key(json)
        if (key == null || json.optString("mobile").isBlank()) return null
        val amountPaise = if (json.has("loanAmountRupees")) (json.getDouble("loanAmountRupees") * 100).toLong() else MINIMUM_PAISE
        val token = UUID.randomUUID().toString()
        journeys[token] = Journey(key, amountPaise)
        return JSONObject().put("url", "$baseUrl/journey/$token")
    }

    /** The hosted journey page: makes the customer's loan and sends the browser to the return link. */
    private fun journey(exchange: HttpExchange) {
        val journey = journeys.remove(exchange.requestURI.path.substringAfterLast('/'))
            ?: return reply(exchange, 404, JSONObject().put("success", false).put("message", "This journey link has expired."))
        val lan = "LAN%08d".format(loans.size + 1)
        loans[journey.key] = JSONObject()
            .put("lan", lan)
            .put("currentStep", "DISBURSAL")
            .put("applicationStatus", "LIVE")
            .put("sanctionedAmountPaise", journey.amountPaise)
            .put("remainingAmountPaise", journey.amountPaise)
            .put("drawingPowerPaise", journey.amountPaise)
            .put("processingFeesPaise", journey.amountPaise * PROCESSING_FEE_BPS / 10_000)
            .put("interestRateBps", INTEREST_RATE_BPS)
        exchange.responseHeaders.add("Location", "$returnUrl?lan=${URLEncoder.encode(lan, "UTF-8")}&status=live")
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun key(json: JSONObject): String? {
        val partner = json.optString("externalPartnerId")
        val customer = json.optString("externalCustomerId")
        return if (partner.isBlank() || customer.isBlank()) null else "$partner/$customer"
    }

    private fun reply(exchange: HttpExchange, code: Int, envelope: JSONObject) {
        val bytes = envelope.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The smallest total eligible value, and the loan a journey makes when no amount is asked for. */
        const val MINIMUM_PAISE = 5_000_000L
        const val INTEREST_RATE_BPS = 1050
        const val PROCESSING_FEE_BPS = 100

        private val APPROVED = mapOf(
            "INE002A01018" to Approved(pricePaise = 290_000, haircutBps = 5_000),
            "INE040A01034" to Approved(pricePaise = 165_000, haircutBps = 4_000),
            "INE009A01021" to Approved(pricePaise = 150_000, haircutBps = 5_000),
            "INF846K01DP8" to Approved(pricePaise = 5_200, haircutBps = 1_000),
        )

        private fun rupees(paise: Long): String =
            NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-IN")).format(BigDecimal(paise).movePointLeft(2))

        /** What a browser does with a journey link: follows it and gives the address it is sent on to. */
        fun follow(link: String): String {
            val connection = URL(link).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            return try {
                connection.getHeaderField("Location") ?: error("$link gave HTTP ${connection.responseCode}, no redirect")
            } finally {
                connection.disconnect()
            }
        }
    }
}
