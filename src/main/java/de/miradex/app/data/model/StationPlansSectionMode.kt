/*
 * Two station plan sections, searching anew or saved, each with a title.
 */
package de.miradex.app.data.model

enum class StationPlansSectionMode(val title: String) {
    SUCHEN("Neu suchen"),
    GESPEICHERT("Gespeichert")
}
