package de.miradex.app.data.model

import java.util.UUID

/**
 * Eine **Vorlage** beschreibt, welche PZB-Felder ein Unternehmen
 * für seine PZB-Meldungen haben will. Pro Field gibt man an:
 *  - Art des Felds (Typ + Icon + Name)
 *  - Pflicht-Status (Pflicht / optional)
 *  - falls Führerstand: 3-Dreiecke ODER LF/LH/HF
 *
 * Vorlagen liegen entweder:
 *  - lokal beim User (`source = "user"`)
 *  - vom Unternehmen (`source = "company"`)
 */
data class PZBTemplate(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Meine Vorlage",
    val fields: List<PZBTemplateField> = emptyList(),

    /** "user" = selbst angelegt, "company" = vom Unternehmen. */
    val source: String = "user",
) {
    /**
     * Only the exact, case-sensitive string "company" counts; any other source value is treated as
     * not from the company.
     */
    val isCompany: Boolean get() = source == "company"

    companion object {
        /**
         * Built once per process, so empty and suggested keep one random id (and suggested one set
         * of field ids) that is shared by every use but changes on each app start.
         */
        val empty: PZBTemplate = PZBTemplate()

        /** Standard-Vorlage zum Schnellstart. */
        val suggested: PZBTemplate = PZBTemplate(
            name = "Standardvorlage",
            fields = listOf(
                PZBTemplateField(kind = PZBFieldKind.FAHRZEUGNUMMER.slug, required = true),
                PZBTemplateField(kind = PZBFieldKind.ZUGNUMMER.slug, required = true),
                PZBTemplateField(kind = PZBFieldKind.STRECKENKILOMETER.slug),
                PZBTemplateField(kind = PZBFieldKind.PZB_ART.slug),
                PZBTemplateField(kind = PZBFieldKind.FUEHRERSTAND.slug),
                PZBTemplateField(kind = PZBFieldKind.URSACHE.slug),
                PZBTemplateField(kind = PZBFieldKind.BEMERKUNG.slug),
            ),
        )
    }
}
