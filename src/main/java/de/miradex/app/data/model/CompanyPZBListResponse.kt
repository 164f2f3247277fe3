/*
 * Wraps a success flag and the PZB reports list, defaulting to empty.
 */
package de.miradex.app.data.model

data class CompanyPZBListResponse(
    val success: Boolean,
    val reports: List<CompanyPZBReport> = emptyList()
)
