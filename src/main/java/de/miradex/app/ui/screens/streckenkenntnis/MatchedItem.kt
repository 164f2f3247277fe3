package de.miradex.app.ui.screens.streckenkenntnis

import de.miradex.app.data.model.StreckenkenntnisItem

/** Ein gespeichertes Item, das in der Aufnahme erkannt wurde. */
data class MatchedItem(
    val item: StreckenkenntnisItem,
    val coverage: Double,
    val matchedStoredCount: Int,
    val storedCount: Int,
)
