package de.miradex.app.data.model

import java.util.UUID

/**
 * Ein einzelner Feldwert innerhalb eines PZB-Eintrags.
 *
 * Felder mit `inputType == "date"`/`"time"` werden in der Ereigniskarte
 * dargestellt, nicht hier.
 */
data class PZBFieldValue(
    val id: String = UUID.randomUUID().toString(),
    val templateFieldId: String? = null,
    val kind: String = PZBFieldKind.CUSTOM.slug,
    val label: String = "",
    val value: String = "",
    /** Überschreibt den Standard-Icon-Namen der Feldart. */
    val iconName: String? = null,
    val fuehrerstandStyle: String = PZBFuehrerstandStyle.LETTERS.slug,
    /** Eingabetyp, z.B. "text", "date" oder "time". */
    val inputType: String = "text",
    /** Optionaler Prüfschlüssel. */
    val schluessel: String? = null,
    /** Optionale Auswahloptionen als Klartext-Liste. */
    val options: List<String>? = null,
    val required: Boolean = false
) {
    /**
     * The value is kept as a raw string, so values that are not known slugs are stored unchanged.
     */
    val kindEnum: PZBFieldKind
        get() = PZBFieldKind.from(kind)

    /**
     * A blank or whitespace-only label falls back to the kind's title.
     */
    val effectiveLabel: String
        get() = label.ifBlank { kindEnum.title }

    /**
     * Only null falls back to the kind's icon; unlike the label, a blank iconName is kept as is.
     */
    val effectiveIcon: String
        get() = iconName ?: kindEnum.defaultIcon

    /** Datum/Uhrzeit-Felder gehören in die Ereigniskarte, nicht in diese Liste. */
    val isHandledByEventCard: Boolean
        get() = inputType == "date" || inputType == "time"
}
