/*
 * Response model pairing a success flag with a message string.
 */
package de.miradex.app.data.model

data class ForgotPasswordResponse(
    val success: Boolean,
    val message: String
)
