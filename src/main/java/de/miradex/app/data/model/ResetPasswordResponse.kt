/*
 * A plain success flag and message, with property names matching the JSON keys directly.
 */
package de.miradex.app.data.model

data class ResetPasswordResponse(
    val success: Boolean,
    val message: String
)
