/*
 * Response model holding a success flag and a list of CompanyWeisung entries.
 */
package de.miradex.app.data.model

data class CompanyWeisungenResponse(
    val success: Boolean,
    val weisungen: List<CompanyWeisung> = emptyList()
)
