/*
 * Names two phonebook submission kinds, each paired with a lowercase slug string.
 */
package de.miradex.app.data.model

enum class PhonebookSubmissionType(val slug: String) {
    CONFIRMATION("confirmation"),
    CORRECTION("correction")
}
