package de.miradex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.AndroidUpdateResponse

/**
 * Prüft, ob die installierte App-Version älter als die neueste veröffentlichte ist.
 * Unterdrückt "Überspringen" (genau diese versionCode) + "Später erinnern"
 * (Snooze, Standard 24h); Pflicht-Updates ignorieren die Unterdrückung.
 */
class UpdateRepository(context: Context) {

    sealed class UpdateState {
        object Unknown : UpdateState()
        /** Keine neuere Version verfügbar (oder Server meldet keinen Erfolg). */
        data class UpToDate(val latest: AndroidUpdateResponse) : UpdateState()
        /** Neue Version verfügbar; [suppressed] = übersprungen oder zurückgestellt. */
        data class Available(val info: AndroidUpdateResponse, val suppressed: Boolean) : UpdateState()
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("miradex_prefs", Context.MODE_PRIVATE)

    private val installed: Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

    /** Server-Abfrage; Fehler werden zu [UpdateState.Unknown]. */
    suspend fun checkForUpdate(): UpdateState {
        val resp = runCatching { ApiClient.api.androidLatest(installed) }
            .onFailure { Log.w(TAG, "update check failed: ${it.message}") }
            .getOrNull() ?: return UpdateState.Unknown
        // A failed response, or one that is not newer, counts as up to date. Skip and snooze are
        // not read then.
        if (!resp.success || resp.versionCode <= installed) return UpdateState.UpToDate(resp)

        val skipped = prefs.getInt(KEY_SKIPPED_VERSION, 0)
        // The default 0 is always in the past, so there is no snooze.
        val snoozeUntil = prefs.getLong(KEY_SNOOZE_UNTIL, 0L)
        val now = System.currentTimeMillis()
        // Pflicht-Updates nie unterdrücken.
        val suppressed = !resp.mandatory &&
            (resp.versionCode == skipped || snoozeUntil > now)
        // Suppressed if exactly this versionCode was skipped or the snooze has not run out. A
        // newer release shows again. Mandatory updates ignore both.
        return UpdateState.Available(resp, suppressed)
    }

    /** "Überspringen": diese konkrete Version nicht mehr anzeigen. */
    fun skipVersion(versionCode: Int) {
        // Only one skipped version is kept; skipping another overwrites it.
        prefs.edit().putInt(KEY_SKIPPED_VERSION, versionCode).apply()
    }

    /** "Später erinnern": Banner für [durationMs] unterdrücken (Standard 24h). */
    fun snooze(durationMs: Long = DEFAULT_SNOOZE_MS) {
        prefs.edit()
            .putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + durationMs)
            .apply()
    }

    companion object {
        private const val TAG = "UpdateRepo"
        private const val KEY_SKIPPED_VERSION = "android_update_skipped_version"
        private const val KEY_SNOOZE_UNTIL = "android_update_snooze_until"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms.
         */
        private const val DEFAULT_SNOOZE_MS = 24L * 60L * 60L * 1000L
    }
}
