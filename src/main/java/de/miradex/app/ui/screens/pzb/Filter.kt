/*
 * Two filter options, OFFEN and ALLE, each with a display title.
 */
package de.miradex.app.ui.screens.pzb

internal enum class Filter(
    val title: String,
) {
    OFFEN("Offen"),
    ALLE("Alle"),
}
