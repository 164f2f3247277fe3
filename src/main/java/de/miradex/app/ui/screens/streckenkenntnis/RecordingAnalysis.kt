/*
 * Bundles matched items, unknown segments and a total distance in meters.
 */
package de.miradex.app.ui.screens.streckenkenntnis

data class RecordingAnalysis(
    val matched: List<MatchedItem>,
    val unknown: List<UnknownSegment>,
    val totalDistanceMeters: Double,
) {
    /**
     * False only when both lists are empty.
     */
    val hasAnything: Boolean get() = matched.isNotEmpty() || unknown.isNotEmpty()
}
