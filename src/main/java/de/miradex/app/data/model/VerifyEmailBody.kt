/*
 * Request payload that pairs an email address with its verification code.
 */
package de.miradex.app.data.model

data class VerifyEmailBody(val email: String, val code: String)
