/*
 * Looks up a required holding force in kN from a fixed table indexed by train weight and track
 * gradient in per mille, and returns it with the labels needed for display. calculate rounds the
 * weight up to the next tabulated weight. It then builds a string key for the gradient column from
 * the gradient mode, the parking duration or a caller-supplied gradient. It reads the force from
 * the nested map. Each step returns null instead of throwing when an input falls outside the
 * table, so callers must handle a null result.
 */
package de.miradex.app.ui.screens.holding

object HoldingForceTable {

    /**
     * Must stay in ascending order, because calculate takes the first entry not below the
     * requested weight. Each entry also needs a row in values, or the lookup there yields null.
     */
    val weights: List<Int> = listOf(
        40, 80, 100, 120, 160, 200, 300, 400, 600, 800, 1000, 1200, 1400, 1600,
        1800, 2000, 2200, 2400, 2600, 3000, 3500, 4000, 4500, 5000, 6000
    )

    /**
     * Ascending, for the same round-up search as weights. Each value needs a matching branch in
     * gradientKey and a column of that name in every row of values.
     */
    val fixedGradients: List<Double> = listOf(
        3.0, 3.5, 4.0, 4.5, 5.0, 7.5, 10.0, 12.5, 15.0, 20.0, 25.0, 26.0, 30.0, 35.0, 40.0
    )

    /**
     * Outer key is a weight from weights. Inner keys are gradient columns, with the 2.5 ‰ column
     * split into two keys by parking duration. The Int is the force returned as requiredForceKN.
     */
    private val values: Map<Int, Map<String, Int>> = mapOf(
        40 to mapOf("2.5_<=24" to 1, "2.5_>24" to 2, "3" to 3, "3.5" to 3, "4" to 3, "4.5" to 3, "5" to 3, "7.5" to 5, "10" to 6, "12.5" to 7, "15" to 9, "20" to 11, "25" to 14, "26" to 15, "30" to 17, "35" to 20, "40" to 22),
        80 to mapOf("2.5_<=24" to 2, "2.5_>24" to 4, "3" to 5, "3.5" to 5, "4" to 6, "4.5" to 6, "5" to 6, "7.5" to 9, "10" to 11, "12.5" to 14, "15" to 17, "20" to 22, "25" to 28, "26" to 29, "30" to 33, "35" to 39, "40" to 44),
        100 to mapOf("2.5_<=24" to 3, "2.5_>24" to 5, "3" to 6, "3.5" to 6, "4" to 7, "4.5" to 7, "5" to 8, "7.5" to 11, "10" to 14, "12.5" to 18, "15" to 21, "20" to 28, "25" to 35, "26" to 36, "30" to 42, "35" to 49, "40" to 55),
        120 to mapOf("2.5_<=24" to 3, "2.5_>24" to 6, "3" to 7, "3.5" to 8, "4" to 9, "4.5" to 9, "5" to 9, "7.5" to 13, "10" to 17, "12.5" to 21, "15" to 25, "20" to 33, "25" to 42, "26" to 43, "30" to 50, "35" to 58, "40" to 66),
        160 to mapOf("2.5_<=24" to 4, "2.5_>24" to 8, "3" to 9, "3.5" to 10, "4" to 11, "4.5" to 12, "5" to 12, "7.5" to 17, "10" to 22, "12.5" to 28, "15" to 33, "20" to 44, "25" to 55, "26" to 58, "30" to 66, "35" to 77, "40" to 88),
        200 to mapOf("2.5_<=24" to 5, "2.5_>24" to 10, "3" to 11, "3.5" to 12, "4" to 13, "4.5" to 14, "5" to 15, "7.5" to 21, "10" to 28, "12.5" to 35, "15" to 42, "20" to 55, "25" to 69, "26" to 72, "30" to 83, "35" to 97, "40" to 110),
        300 to mapOf("2.5_<=24" to 8, "2.5_>24" to 15, "3" to 17, "3.5" to 18, "4" to 20, "4.5" to 21, "5" to 23, "7.5" to 31, "10" to 42, "12.5" to 52, "15" to 62, "20" to 83, "25" to 104, "26" to 108, "30" to 124, "35" to 145, "40" to 165),
        400 to mapOf("2.5_<=24" to 10, "2.5_>24" to 20, "3" to 22, "3.5" to 24, "4" to 26, "4.5" to 28, "5" to 30, "7.5" to 42, "10" to 55, "12.5" to 69, "15" to 83, "20" to 110, "25" to 138, "26" to 143, "30" to 165, "35" to 193, "40" to 220),
        600 to mapOf("2.5_<=24" to 15, "2.5_>24" to 30, "3" to 33, "3.5" to 36, "4" to 39, "4.5" to 42, "5" to 45, "7.5" to 62, "10" to 83, "12.5" to 104, "15" to 124, "20" to 165, "25" to 207, "26" to 215, "30" to 248, "35" to 289, "40" to 330),
        800 to mapOf("2.5_<=24" to 20, "2.5_>24" to 40, "3" to 44, "3.5" to 48, "4" to 52, "4.5" to 56, "5" to 60, "7.5" to 83, "10" to 110, "12.5" to 138, "15" to 165, "20" to 220, "25" to 275, "26" to 286, "30" to 330, "35" to 385, "40" to 440),
        1000 to mapOf("2.5_<=24" to 25, "2.5_>24" to 50, "3" to 55, "3.5" to 60, "4" to 65, "4.5" to 70, "5" to 75, "7.5" to 104, "10" to 138, "12.5" to 172, "15" to 207, "20" to 275, "25" to 344, "26" to 358, "30" to 413, "35" to 481, "40" to 550),
        1200 to mapOf("2.5_<=24" to 30, "2.5_>24" to 60, "3" to 66, "3.5" to 72, "4" to 78, "4.5" to 83, "5" to 89, "7.5" to 124, "10" to 165, "12.5" to 207, "15" to 248, "20" to 330, "25" to 413, "26" to 429, "30" to 495, "35" to 577, "40" to 660),
        1400 to mapOf("2.5_<=24" to 35, "2.5_>24" to 70, "3" to 77, "3.5" to 84, "4" to 90, "4.5" to 97, "5" to 104, "7.5" to 145, "10" to 193, "12.5" to 241, "15" to 289, "20" to 385, "25" to 481, "26" to 500, "30" to 577, "35" to 673, "40" to 770),
        1600 to mapOf("2.5_<=24" to 40, "2.5_>24" to 80, "3" to 88, "3.5" to 95, "4" to 103, "4.5" to 111, "5" to 119, "7.5" to 165, "10" to 220, "12.5" to 275, "15" to 330, "20" to 440, "25" to 550, "26" to 572, "30" to 660, "35" to 770, "40" to 880),
        1800 to mapOf("2.5_<=24" to 45, "2.5_>24" to 90, "3" to 99, "3.5" to 107, "4" to 116, "4.5" to 125, "5" to 134, "7.5" to 186, "10" to 248, "12.5" to 310, "15" to 371, "20" to 495, "25" to 619, "26" to 643, "30" to 742, "35" to 866, "40" to 989),
        2000 to mapOf("2.5_<=24" to 50, "2.5_>24" to 100, "3" to 109, "3.5" to 119, "4" to 129, "4.5" to 139, "5" to 149, "7.5" to 207, "10" to 275, "12.5" to 344, "15" to 413, "20" to 550, "25" to 687, "26" to 715, "30" to 825, "35" to 962, "40" to 1099),
        2200 to mapOf("2.5_<=24" to 55, "2.5_>24" to 109, "3" to 120, "3.5" to 131, "4" to 142, "4.5" to 153, "5" to 163, "7.5" to 227, "10" to 303, "12.5" to 378, "15" to 454, "20" to 605, "25" to 756, "26" to 786, "30" to 907, "35" to 1058, "40" to 1209),
        2400 to mapOf("2.5_<=24" to 60, "2.5_>24" to 119, "3" to 131, "3.5" to 143, "4" to 155, "4.5" to 166, "5" to 178, "7.5" to 248, "10" to 330, "12.5" to 413, "15" to 495, "20" to 660, "25" to 825, "26" to 858, "30" to 989, "35" to 1154, "40" to 1319),
        2600 to mapOf("2.5_<=24" to 65, "2.5_>24" to 129, "3" to 142, "3.5" to 155, "4" to 168, "4.5" to 180, "5" to 193, "7.5" to 268, "10" to 358, "12.5" to 447, "15" to 536, "20" to 715, "25" to 893, "26" to 929, "30" to 1072, "35" to 1250, "40" to 1429),
        3000 to mapOf("2.5_<=24" to 75, "2.5_>24" to 149, "3" to 164, "3.5" to 179, "4" to 193, "4.5" to 209, "5" to 223, "7.5" to 310, "10" to 413, "12.5" to 516, "15" to 619, "20" to 825, "25" to 1031, "26" to 1072, "30" to 1237, "35" to 1443, "40" to 1649),
        3500 to mapOf("2.5_<=24" to 87, "2.5_>24" to 174, "3" to 191, "3.5" to 208, "4" to 225, "4.5" to 243, "5" to 260, "7.5" to 361, "10" to 481, "12.5" to 601, "15" to 722, "20" to 962, "25" to 1202, "26" to 1250, "30" to 1443, "35" to 1683, "40" to 1923),
        4000 to mapOf("2.5_<=24" to 100, "2.5_>24" to 199, "3" to 218, "3.5" to 238, "4" to 257, "4.5" to 277, "5" to 297, "7.5" to 413, "10" to 550, "12.5" to 687, "15" to 825, "20" to 1099, "25" to 1374, "26" to 1429, "30" to 1649, "35" to 1923, "40" to 2198),
        4500 to mapOf("2.5_<=24" to 112, "2.5_>24" to 223, "3" to 245, "3.5" to 268, "4" to 290, "4.5" to 312, "5" to 334, "7.5" to 464, "10" to 619, "12.5" to 773, "15" to 928, "20" to 1237, "25" to 1546, "26" to 1607, "30" to 1855, "35" to 2164, "40" to 2473),
        5000 to mapOf("2.5_<=24" to 124, "2.5_>24" to 248, "3" to 273, "3.5" to 297, "4" to 322, "4.5" to 346, "5" to 371, "7.5" to 516, "10" to 687, "12.5" to 859, "15" to 1031, "20" to 1374, "25" to 1717, "26" to 1786, "30" to 2061, "35" to 2404, "40" to 2747),
        6000 to mapOf("2.5_<=24" to 149, "2.5_>24" to 298, "3" to 327, "3.5" to 357, "4" to 386, "4.5" to 415, "5" to 445, "7.5" to 619, "10" to 825, "12.5" to 1031, "15" to 1237, "20" to 1649, "25" to 2061, "26" to 2143, "30" to 2473, "35" to 2885, "40" to 3297)
    )

    /**
     * Example: 450 t, ABOVE_2_5 and a gradient of 8.0 give weight row 600 and gradient 10.0, so
     * the result is key "10", 83 kN with the label "10 ‰". With UP_TO_2_5 the fixedGradient
     * argument is ignored entirely.
     */
    fun calculate(
        weightTons: Double,
        mode: HoldingForceGradientMode,
        duration: HoldingForceParkingDuration,
        fixedGradient: Double?
    ): HoldingForceResult? {
        // Zero and negative weights are rejected before the search, so they never match the 40 t
        // row.
        if (weightTons <= 0.0) return null

        // Rounds up to the next heavier row, for example 1 t to 40 and 2001 t to 2200. Any weight
        // above 6000 finds no row and returns null.
        val weightKey = weights.firstOrNull { it >= weightTons } ?: return null

        // Produces both the map key and the human-readable label in one step, so the two cannot
        // disagree about which column was used.
        val (dataGradientKey, effectiveGradientLabel) = when (mode) {
            // Duration is consulted only in this branch. Above 2.5 ‰ the table has one column per
            // gradient regardless of duration.
            HoldingForceGradientMode.UP_TO_2_5 -> when (duration) {
                HoldingForceParkingDuration.UP_TO_24H -> "2.5_<=24" to "bis 2,5 ‰, Abstellung ≤ 24 h"
                HoldingForceParkingDuration.ABOVE_24H -> "2.5_>24" to "bis 2,5 ‰, Abstellung > 24 h"
            }
            HoldingForceGradientMode.ABOVE_2_5 -> {
                // A missing gradient in this mode returns null from calculate itself, not just
                // from this branch.
                val requested = fixedGradient ?: return null
                // Values at or below 2.5 belong to the UP_TO_2_5 mode. Rejecting them here stops
                // them from silently rounding up to the 3 ‰ column.
                if (requested <= 2.5) return null
                // Round up to the next tabulated gradient
                val roundedGradient = fixedGradients.firstOrNull { it >= requested } ?: return null
                // Any request above 40.0 has already returned null at the search above. So
                // roundedGradient is always an element of fixedGradients and maps to a real column
                // key.
                gradientKey(roundedGradient) to "${formattedPromille(roundedGradient)} ‰"
            }
        }

        // Two-level lookup. A missing weight row or gradient column, including an empty key from
        // gradientKey, ends in null rather than an exception.
        val requiredForce = values[weightKey]?.get(dataGradientKey) ?: return null

        // Both the requested and the rounded weight are returned, so the caller can show which
        // table row was actually applied.
        return HoldingForceResult(
            requestedWeight = weightTons,
            selectedWeight = weightKey,
            usedGradientLabel = effectiveGradientLabel,
            requiredForceKN = requiredForce
        )
    }

    /**
     * Relies on exact Double equality, which holds because callers pass elements of fixedGradients
     * unchanged. Any other value falls to the empty-string branch, which matches no column in
     * values.
     */
    private fun gradientKey(value: Double): String = when (value) {
        3.0 -> "3"
        3.5 -> "3.5"
        4.0 -> "4"
        4.5 -> "4.5"
        5.0 -> "5"
        7.5 -> "7.5"
        10.0 -> "10"
        12.5 -> "12.5"
        15.0 -> "15"
        20.0 -> "20"
        25.0 -> "25"
        26.0 -> "26"
        30.0 -> "30"
        35.0 -> "35"
        40.0 -> "40"
        else -> ""
    }

    /**
     * Whole numbers print without decimals, so 3.0 gives "3". Others print with one decimal and a
     * comma separator, so 12.5 gives "12,5". The replace covers locales whose format already
     * produces a point. A locale that formats with a comma is left unchanged.
     */
    fun formattedPromille(value: Double): String {
        return if (value == value.toInt().toDouble()) {
            value.toInt().toString()
        } else {
            "%.1f".format(value).replace('.', ',')
        }
    }
}
