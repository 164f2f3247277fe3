/*
 * Two-step workflow status for a PZB entry, with a slug and a display title.
 */
package de.miradex.app.data.model

/** Workflow-Status des PZB-Eintrags. */
enum class PZBEntryStatus(val slug: String, val title: String) {
    ERFASST("erfasst", "Erfasst"),
    GEMELDET("gemeldet", "Gemeldet");

    companion object {
        /**
         * Exact, case-sensitive slug match; null or unknown input becomes ERFASST, so "Gemeldet"
         * also yields ERFASST.
         */
        fun from(raw: String?): PZBEntryStatus = entries.firstOrNull { it.slug == raw } ?: ERFASST
    }
}
