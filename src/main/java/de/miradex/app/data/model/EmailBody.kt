/*
 * Request body whose only field is a single email address string.
 */
package de.miradex.app.data.model

data class EmailBody(val email: String)
