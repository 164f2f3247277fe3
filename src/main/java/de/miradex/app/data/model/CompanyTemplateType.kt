/*
 * Maps a raw slug onto one of three template types, each paired with a display title.
 */
package de.miradex.app.data.model

enum class CompanyTemplateType(val slug: String, val title: String) {
    ZWANGSBREMSUNG("zwangsbremsung", "Zwangsbremsungsmeldeformular"),
    FLUCHTWEGKONZEPT("fluchtwegkonzept", "Fluchtwegkonzept"),
    BREMSAUSFALLKONZEPT("bremsausfallkonzept", "Bremsausfallkonzept");

    companion object {
        /**
         * A null or unmatched slug falls back to ZWANGSBREMSUNG, so from("xyz") yields
         * ZWANGSBREMSUNG.
         */
        fun from(raw: String?): CompanyTemplateType = entries.firstOrNull { it.slug == raw } ?: ZWANGSBREMSUNG
    }
}
