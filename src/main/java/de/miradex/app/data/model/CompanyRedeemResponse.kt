/*
 * Result of a redeem request, with company null when the reply carries none.
 */
package de.miradex.app.data.model

data class CompanyRedeemResponse(
    val success: Boolean,
    val message: String,
    val company: CompanyInfo?
)
