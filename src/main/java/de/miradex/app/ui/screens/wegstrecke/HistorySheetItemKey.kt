package de.miradex.app.ui.screens.wegstrecke

import de.miradex.app.data.model.WegstreckeMeasurement

/**
 * Maps a list index to the key of the measurement at that index for items(key = ...).
 */
internal class HistorySheetItemKey(
    private val key: (Any) -> Any,
    private val items: List<WegstreckeMeasurement>,
) : (Int) -> Any {
    /**
     * The index must lie within items. Keys must be unique across the list, as lazy lists require.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
