/*
 * Field types for PZB templates, each with a lookup slug, a display title and a default icon name;
 * from() maps a raw slug back to a kind.
 */
package de.miradex.app.data.model

/** Typ eines dynamischen PZB-Feldes innerhalb einer Vorlage. */
enum class PZBFieldKind(val slug: String, val title: String, val defaultIcon: String) {
    FAHRZEUGNUMMER("fahrzeugnummer", "Fahrzeugnummer", "Train"),
    ZUGNUMMER("zugnummer", "Zugnummer", "Tag"),
    STRECKENKILOMETER("streckenkilometer", "Streckenkilometer", "Route"),
    STRECKENNUMMER("streckennummer", "Streckennummer", "Timeline"),
    SIGNALBEZEICHNUNG("signalbezeichnung", "Signal", "Traffic"),
    GESCHWINDIGKEIT("geschwindigkeit", "Geschwindigkeit", "Speed"),
    /**
     * This slug is camelCase, unlike the all-lowercase slugs of the other kinds, so lookups must
     * pass "pzbArt" exactly.
     */
    PZB_ART("pzbArt", "PZB-Beeinflussung", "Cable"),
    FUEHRERSTAND("fuehrerstand", "Führerstand", "AirlineSeatReclineExtra"),
    URSACHE("ursache", "Ursache", "ErrorOutline"),
    BEMERKUNG("bemerkung", "Bemerkung", "Edit"),
    CUSTOM("custom", "Eigenes Feld", "Label");

    companion object {
        /**
         * Exact, case-sensitive slug match; null or unknown slugs become CUSTOM, so "pzb_art"
         * yields CUSTOM, not PZB_ART.
         */
        fun from(raw: String?): PZBFieldKind = entries.firstOrNull { it.slug == raw } ?: CUSTOM
    }
}
