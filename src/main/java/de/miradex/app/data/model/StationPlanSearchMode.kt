/*
 * Two ways to search station plans, each with its display title.
 */
package de.miradex.app.data.model

enum class StationPlanSearchMode(val title: String) {
    DS100("DS100"),
    BAHNHOF("Bahnhof")
}
