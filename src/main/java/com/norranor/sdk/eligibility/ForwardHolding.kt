package com.norranor.sdk.eligibility

import kotlin.math.abs
import kotlin.math.floor

/**
 * A holding to evaluate.
 * @param isin ISIN of the holding
 * @param quantity Number of units held
 */
data class ForwardHolding(
    val isin: String,
    val quantity: Double,
) {
    // Whole quantities are rendered without a decimal part.
    internal val quantityText: String
        get() = if (quantity == floor(quantity) && abs(quantity) < 1e15) quantity.toLong().toString() else quantity.toString()
}
