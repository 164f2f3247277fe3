package de.miradex.app.ui.screens.wegstrecke

/**
 * Default contentType for the history items(): every item has a null content type.
 */
internal object HistorySheetDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all rows in one content type, so any row can reuse another's
     * composition.
     */
    override fun invoke(
        item: Any?,
    ): Any? = null
}
