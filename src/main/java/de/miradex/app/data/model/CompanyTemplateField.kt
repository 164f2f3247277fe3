/*
 * One input field of a template, with typ defaulting to "text" and pflicht to false.
 */
package de.miradex.app.data.model

data class CompanyTemplateField(
    val label: String = "",
    val schluessel: String = "",
    val typ: String = "text",
    val pflicht: Boolean = false,
    val optionen: List<String>? = null
)
