/*
 * Carries the success flag and required message from leaving a company.
 */
package de.miradex.app.data.model

data class CompanyLeaveResponse(
    val success: Boolean,
    val message: String
)
