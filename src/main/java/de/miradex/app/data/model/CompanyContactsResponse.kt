/*
 * Reply listing a company's contacts, with the company name and a success flag.
 */
package de.miradex.app.data.model

data class CompanyContactsResponse(
    val success: Boolean,
    val unternehmen: String,
    val contacts: List<CompanyContactPayload>
)
