package com.gitlab.norvanor.services.context

/**
 * suggestedItems and positionBitmap can change; retrievedItems is fixed at creation.
 */
data class RetrieverStats(
    var suggestedItems: Int, // Number of suggested items
    val retrievedItems: Int, // Total number of retrieved items
    var positionBitmap: Int // The bitmap based position encoding
)
