package de.miradex.app.data.model

import java.util.UUID

/**
 * Ein einzelnes Feld innerhalb einer PZB-Vorlage. Bestimmt:
 *   - Art des Felds (Slug aus [PZBFieldKind])
 *   - Darstellung im Picker (Label + Icon-Name)
 *   - Pflicht (Pflicht / optional)
 *   - Bei Führerständen: 3 Dreiecke ODER LF/LH/HF
 *   - Bei Custom-Feldern: Eingabe-Typ + Optionen + Tabellen-Schlüssel
 */
data class PZBTemplateField(
    val id: String = UUID.randomUUID().toString(),

    /** Slug aus [PZBFieldKind]. Default: [PZBFieldKind.CUSTOM]. */
    val kind: String = PZBFieldKind.CUSTOM.slug,

    /** Überschreibt den Default-Titel; leer = Default. */
    val label: String = "",

    /** true = muss ausgefüllt werden, false = optional. */
    val required: Boolean = false,

    /** Icon-Name. null = Default des [kind]. */
    val iconName: String? = null,

    /** Nur bei Führerstand: Darstellungsstil aus [PZBFuehrerstandStyle]. */
    val fuehrerstandStyle: String = PZBFuehrerstandStyle.LETTERS.slug,

    // MARK: - Custom-Felder

    /** Eingabe-Typ, Default "text". */
    val inputType: String = "text",

    /** Auswahloptionen. */
    val options: List<String>? = null,

    /** Tabellen-Schlüssel. */
    val schluessel: String? = null,
) {
    /** Der Typ des Felds. */
    val kindEnum: PZBFieldKind get() = PZBFieldKind.from(kind)

    /** Anzuzeigender Titel — Override, sonst Default. */
    val effectiveLabel: String get() = label.ifBlank { kindEnum.title }

    /** Anzuzeigendes Icon — Override, sonst Default. */
    val effectiveIcon: String get() = iconName ?: kindEnum.defaultIcon
}
