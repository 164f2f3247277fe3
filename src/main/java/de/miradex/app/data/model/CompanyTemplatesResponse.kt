/*
 * Reply listing templates next to a success flag, with templates defaulting to an empty list.
 */
package de.miradex.app.data.model

data class CompanyTemplatesResponse(
    val success: Boolean,
    val templates: List<CompanyTemplate> = emptyList()
)
