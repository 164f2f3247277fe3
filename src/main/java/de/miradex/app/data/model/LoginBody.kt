/*
 * Login request payload; Gson uses the property names as keys, so these are email and passwort.
 */
package de.miradex.app.data.model

data class LoginBody(
    val email: String,
    val passwort: String,
)
