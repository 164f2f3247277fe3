/*
 * Describes the signed-in user, with the function ids packed into a semicolon-separated string.
 */
package de.miradex.app.data.model

/**
 * Aktive Nutzer-Session.
 */
data class UserSession(
    val id: Int,
    val email: String,
    val anzeigename: String,
    val rolle: String,
    val funktionen: String,
) {
    /**
     * Parsed again on each access, and parts that are not numbers are dropped, so "3; x;7" gives
     * [3, 7].
     */
    val functionIds: List<Int>
        get() = funktionen.split(";").mapNotNull { it.trim().toIntOrNull() }

    fun hasFunction(id: Int) = functionIds.contains(id)
}
