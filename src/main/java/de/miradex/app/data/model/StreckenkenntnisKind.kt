/*
 * Two kinds of route knowledge entry, each with singular and plural display titles.
 */
package de.miradex.app.data.model

/** Art eines Streckenkenntnis-Eintrags. */
enum class StreckenkenntnisKind(val title: String, val pluralTitle: String) {
    STRECKE("Strecke", "Strecken"),
    OERTLICHKEIT("Örtlichkeit", "Örtlichkeiten")
}
