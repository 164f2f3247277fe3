package de.miradex.app.ui.screens.wegstrecke

import de.miradex.app.data.model.WegstreckeMeasurement

/**
 * Maps a list index to the content type of the measurement at that index for items(contentType = ...).
 */
internal class HistorySheetContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<WegstreckeMeasurement>,
) : (Int) -> Any? {
    /**
     * Reads the list fixed at construction, so this must be the list passed to items().
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
