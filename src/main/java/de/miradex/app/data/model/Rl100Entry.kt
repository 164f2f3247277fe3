/*
 * One catalog entry together with the display strings derived from it.
 */
package de.miradex.app.data.model

/** Dateneintrag im RL100-Katalog. */
data class Rl100Entry(
    val abkuerzung: String,
    val langname: String,
    val typ: String? = null,
    val region: String? = null,
    val notizen: String? = null
) {
    /**
     * Uses abkuerzung when langname is empty or only whitespace.
     */
    val displayTitle: String
        get() = if (langname.trim().isEmpty()) abkuerzung else langname

    val subtitle: String
        get() = buildList {
            add("Ril100: $abkuerzung")
            // A null or blank typ or region is dropped, so typ "Bf" with no region gives "Ril100:
            // X · Bf".
            typ?.takeIf { it.isNotBlank() }?.let(::add)
            region?.takeIf { it.isNotBlank() }?.let(::add)
        }.joinToString(" · ")
}
