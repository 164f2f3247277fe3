/*
 * Carries the server's reply to a company info request, with a nullable company and message.
 */
package de.miradex.app.data.model

data class CompanyInfoResponse(
    val success: Boolean,
    val company: CompanyInfo?,
    val message: String?
)
