/*
 * Holds expiry limits in days for each StreckenkenntnisKind, both for Ersterwerb and for Befahren,
 * plus the warning threshold. The threshold defaults to the 60-day constant of
 * StreckenkenntnisStatus.
 */
package de.miradex.app.data.model

/**
 * Einstellungen fuer die Ablaufgrenzen der Streckenkenntnisse in Tagen sowie
 * der Warnschwelle in Tagen.
 */
data class StreckenkenntnisSettings(
    val streckeErsterwerbDays: Int = 365,
    val streckeBefahrenDays: Int = 365,
    val oertlichkeitErsterwerbDays: Int = 365,
    val oertlichkeitBefahrenDays: Int = 365,
    val warningThresholdDays: Int = StreckenkenntnisStatus.DEFAULT_EXPIRING_SOON_THRESHOLD_DAYS
) {
    /**
     * Picks the Ersterwerb limit for the kind. The when covers every kind, so a new kind will not
     * compile until it is mapped here and in befahrenDays.
     */
    fun ersterwerbDays(kind: StreckenkenntnisKind): Int = when (kind) {
        StreckenkenntnisKind.STRECKE -> streckeErsterwerbDays
        StreckenkenntnisKind.OERTLICHKEIT -> oertlichkeitErsterwerbDays
    }

    fun befahrenDays(kind: StreckenkenntnisKind): Int = when (kind) {
        StreckenkenntnisKind.STRECKE -> streckeBefahrenDays
        StreckenkenntnisKind.OERTLICHKEIT -> oertlichkeitBefahrenDays
    }
}
