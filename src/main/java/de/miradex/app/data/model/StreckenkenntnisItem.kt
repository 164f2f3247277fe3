package de.miradex.app.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Ein einzelner Eintrag in der Streckenkenntnis.
 *
 * - [erworbenAmMillis]   = Erwerbsdatum (Anker)
 * - [letztesBefahrenAmMillis] = Datum des letzten Befahrens (Verlaengerung bei Befahren)
 * - [gueltigBisMillis]   = optionales manuelles Ablaufdatum (ueberschreibt die
 *   Berechnung); `null` = ergibt sich aus Settings
 */
data class StreckenkenntnisItem(
    val id: String = UUID.randomUUID().toString(),
    val kind: StreckenkenntnisKind,
    val ds100: String? = null,
    val name: String,
    // Start/End jeweils DS100 + Name
    val startDS100: String? = null,
    val startName: String? = null,
    val endDS100: String? = null,
    val endName: String? = null,
    // Historie (Millis epoch); Anker fuer die Berechnung = letztesBefahren ?: erworben
    val erworbenAmMillis: Long? = null,
    val letztesBefahrenAmMillis: Long? = null,
    // Optionales manuelles Ablaufdatum (ueberschreibt die Settings-Berechnung)
    val gueltigBisMillis: Long? = null,
    val bemerkung: String? = null,
    val serverID: Int? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
    // Wegpunkte der Strecke
    val waypoints: List<StreckenkenntnisWaypoint> = emptyList()
) {
    val displayTitle: String
        get() = name.trim().ifBlank { ds100 ?: "–" }

    private val anchorMillis: Long?
        get() = letztesBefahrenAmMillis ?: erworbenAmMillis

    /** Ablaufdatum: Override, sonst Formel. */
    fun computedGueltigBisMillis(settings: StreckenkenntnisSettings): Long? {
        // A manual expiry date always wins, even over a later drive.
        gueltigBisMillis?.let { return it }
        val anchor = anchorMillis ?: return null
        // A recorded drive uses the drive period. Otherwise the first-acquisition period applies.
        val days = if (letztesBefahrenAmMillis != null) {
            settings.befahrenDays(kind)
        } else {
            settings.ersterwerbDays(kind)
        }
        // The Long literals keep the product in Long. For example, 365 days is 31,536,000,000 ms,
        // which is beyond the Int range.
        return anchor + days * 24L * 60L * 60L * 1000L
    }

    /** Tage bis Ablauf (negativ = abgelaufen), `null` wenn ohne Anker. */
    fun daysRemaining(settings: StreckenkenntnisSettings): Int? {
        val bis = computedGueltigBisMillis(settings) ?: return null
        // toDays truncates toward zero, so 36 h left gives 1, and 12 h past expiry still gives 0.
        return TimeUnit.MILLISECONDS.toDays(bis - System.currentTimeMillis()).toInt()
    }

    /**
     * An item without an anchor or override counts as OK.
     */
    fun status(settings: StreckenkenntnisSettings, threshold: Int): StreckenkenntnisStatus =
        daysRemaining(settings)?.let { StreckenkenntnisStatus.from(it, threshold) }
            ?: StreckenkenntnisStatus.OK

    fun gueltigBisDisplay(settings: StreckenkenntnisSettings): String? {
        val millis = computedGueltigBisMillis(settings) ?: return null
        return SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(Date(millis))
    }
}
