/*
 * Represents the last template sync as never run, succeeded with counts and a time, or failed with
 * a message and a time.
 */
package de.miradex.app.data.repository

// Status der letzten Template-Synchronisierung.
sealed class TemplateSyncStatus {
    data object Never : TemplateSyncStatus()
    data class Success(val templateCount: Int, val zwangsbremsungFields: Int, val atMillis: Long) : TemplateSyncStatus()
    data class Error(val message: String, val atMillis: Long) : TemplateSyncStatus()
}
