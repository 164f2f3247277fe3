/*
 * Describes a station by abbreviation, names and type, with a name fallback and a check for
 * whether it can be picked for a plan.
 */
package de.miradex.app.data.model

data class RL100Station(
    val abk: String,
    val name: String,
    val kurzname: String,
    val typ: String
) {
    val displayName: String
        get() = if (name.isNotEmpty()) name else kurzname

    fun isSelectableForPlan(): Boolean {
        // Trim and ignoreCase let " bf " match as well.
        return typ.trim().equals("Bf", ignoreCase = true)
    }
}
