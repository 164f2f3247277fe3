/*
 * Registration outcome; needsVerification and email are nullable, so responses that omit them read
 * as null.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    val success: Boolean,
    val message: String,
    @SerializedName("needs_verification") val needsVerification: Boolean?,
    val email: String?
)
