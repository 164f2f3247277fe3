package de.miradex.app.data.model

/**
 * The states a PZB report can be in.
 */
enum class CompanyPZBStatus(val slug: String, val title: String) {
    /**
     * Slugs must match the raw status exactly, since from compares case-sensitively. ERFASST
     * doubles as the fallback.
     */
    ERFASST    ("erfasst",     "Erfasst"),
    EINGEREICHT("eingereicht", "An Unternehmen gesendet"),
    ERLEDIGT   ("erledigt",    "Vom Unternehmen erledigt");

    companion object {
        /** Unknown or missing slugs fall back to [ERFASST]. */
        fun from(raw: String?): CompanyPZBStatus =
            entries.firstOrNull { it.slug == raw } ?: ERFASST
    }
}
