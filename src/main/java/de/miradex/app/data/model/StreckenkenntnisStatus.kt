/*
 * Sorts an entry into one of three expiry states from its remaining days and a warning threshold.
 */
package de.miradex.app.data.model

/**
 * Ablaufstatus eines Streckenkenntnis-Eintrags.
 */
enum class StreckenkenntnisStatus {
    OK,
    EXPIRING_SOON,
    EXPIRED;

    companion object {
        const val DEFAULT_EXPIRING_SOON_THRESHOLD_DAYS = 60

        /**
         * Negative days mean expired, and day 0 still counts as expiring soon. With threshold 60,
         * 0 gives EXPIRING_SOON and 61 gives OK.
         */
        fun from(daysRemaining: Int, threshold: Int): StreckenkenntnisStatus = when {
            daysRemaining < 0 -> EXPIRED
            daysRemaining <= threshold -> EXPIRING_SOON
            else -> OK
        }
    }
}
