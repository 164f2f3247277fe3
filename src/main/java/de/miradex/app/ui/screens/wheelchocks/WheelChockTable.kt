/*
 * Looks up a required chock count in a fixed table by axle count and gradient, rounding each input
 * up to the nearest listed row or column first. calculate chooses the row from axleCounts and the
 * column from gradients. It then turns the chosen gradient into the string key of the inner maps
 * through gradientKey and returns the raw and rounded inputs with the count. formattedPromille
 * separately renders a number as text, without decimals when whole and with one comma-separated
 * decimal otherwise. All state is immutable lists and maps, so calls need no particular order.
 */
package de.miradex.app.ui.screens.wheelchocks

object WheelChockTable {
    /**
     * Must stay ascending, because calculate takes the first entry not below the input as the
     * rounded-up row, and every entry must also be a key of values or the lookup yields null.
     */
    val axleCounts =
        listOf(4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 50, 60, 70, 80, 90, 100, 120, 140, 160, 180, 200, 220, 250)

    /**
     * Also ascending for the same round-up rule, and each entry needs a matching branch in
     * gradientKey and a matching key in every inner map.
     */
    val gradients =
        listOf(2.5, 3.0, 4.0, 4.5, 5.0, 5.5, 6.0, 6.5, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 20.0)

    /**
     * Outer key is the rounded axle count, inner key the gradient text produced by gradientKey,
     * value the chock count; for example 4 axles at gradient 20 gives 2.
     */
    private val values: Map<Int, Map<String, Int>> = mapOf(
        4 to mapOf("2.5" to 1, "3" to 1, "4" to 1, "4.5" to 1, "5" to 1, "5.5" to 1, "6" to 1, "6.5" to 1, "7" to 1, "8" to 1, "9" to 1, "10" to 1, "11" to 1, "12" to 1, "13" to 1, "14" to 1, "15" to 1, "20" to 2),
        8 to mapOf("2.5" to 1, "3" to 1, "4" to 1, "4.5" to 1, "5" to 1, "5.5" to 1, "6" to 1, "6.5" to 1, "7" to 1, "8" to 1, "9" to 1, "10" to 2, "11" to 2, "12" to 2, "13" to 2, "14" to 2, "15" to 2, "20" to 3),
        12 to mapOf("2.5" to 1, "3" to 1, "4" to 1, "4.5" to 1, "5" to 1, "5.5" to 1, "6" to 1, "6.5" to 2, "7" to 2, "8" to 2, "9" to 2, "10" to 2, "11" to 2, "12" to 2, "13" to 3, "14" to 3, "15" to 3, "20" to 4),
        16 to mapOf("2.5" to 1, "3" to 1, "4" to 1, "4.5" to 2, "5" to 2, "5.5" to 2, "6" to 2, "6.5" to 2, "7" to 2, "8" to 2, "9" to 3, "10" to 3, "11" to 3, "12" to 3, "13" to 3, "14" to 4, "15" to 4, "20" to 5),
        20 to mapOf("2.5" to 1, "3" to 1, "4" to 2, "4.5" to 2, "5" to 2, "5.5" to 2, "6" to 2, "6.5" to 2, "7" to 3, "8" to 3, "9" to 3, "10" to 3, "11" to 4, "12" to 4, "13" to 4, "14" to 5, "15" to 5, "20" to 6),
        24 to mapOf("2.5" to 1, "3" to 2, "4" to 2, "4.5" to 2, "5" to 2, "5.5" to 2, "6" to 3, "6.5" to 3, "7" to 3, "8" to 3, "9" to 4, "10" to 4, "11" to 4, "12" to 4, "13" to 5, "14" to 5, "15" to 6, "20" to 7),
        28 to mapOf("2.5" to 2, "3" to 2, "4" to 2, "4.5" to 2, "5" to 3, "5.5" to 3, "6" to 3, "6.5" to 3, "7" to 3, "8" to 4, "9" to 4, "10" to 4, "11" to 5, "12" to 5, "13" to 6, "14" to 6, "15" to 7, "20" to 8),
        32 to mapOf("2.5" to 2, "3" to 2, "4" to 2, "4.5" to 3, "5" to 3, "5.5" to 3, "6" to 3, "6.5" to 3, "7" to 4, "8" to 4, "9" to 5, "10" to 5, "11" to 5, "12" to 6, "13" to 6, "14" to 7, "15" to 8, "20" to 9),
        36 to mapOf("2.5" to 2, "3" to 2, "4" to 3, "4.5" to 3, "5" to 3, "5.5" to 3, "6" to 4, "6.5" to 4, "7" to 4, "8" to 5, "9" to 5, "10" to 6, "11" to 6, "12" to 6, "13" to 7, "14" to 8, "15" to 9, "20" to 11),
        40 to mapOf("2.5" to 2, "3" to 2, "4" to 3, "4.5" to 3, "5" to 3, "5.5" to 4, "6" to 4, "6.5" to 4, "7" to 5, "8" to 5, "9" to 6, "10" to 6, "11" to 7, "12" to 7, "13" to 8, "14" to 9, "15" to 9, "20" to 12),
        50 to mapOf("2.5" to 2, "3" to 3, "4" to 3, "4.5" to 4, "5" to 4, "5.5" to 5, "6" to 5, "6.5" to 5, "7" to 6, "8" to 6, "9" to 7, "10" to 8, "11" to 8, "12" to 9, "13" to 10, "14" to 11, "15" to 12, "20" to 15),
        60 to mapOf("2.5" to 3, "3" to 3, "4" to 4, "4.5" to 4, "5" to 5, "5.5" to 5, "6" to 6, "6.5" to 6, "7" to 7, "8" to 8, "9" to 8, "10" to 9, "11" to 10, "12" to 10, "13" to 11, "14" to 13, "15" to 14, "20" to 17),
        70 to mapOf("2.5" to 3, "3" to 4, "4" to 4, "4.5" to 5, "5" to 6, "5.5" to 6, "6" to 7, "6.5" to 7, "7" to 8, "8" to 9, "9" to 9, "10" to 10, "11" to 11, "12" to 12, "13" to 13, "14" to 15, "15" to 16, "20" to 20),
        80 to mapOf("2.5" to 3, "3" to 4, "4" to 4, "4.5" to 6, "5" to 6, "5.5" to 7, "6" to 7, "6.5" to 8, "7" to 9, "8" to 10, "9" to 11, "10" to 12, "11" to 13, "12" to 14, "13" to 15, "14" to 17, "15" to 18, "20" to 23),
        90 to mapOf("2.5" to 4, "3" to 5, "4" to 5, "4.5" to 6, "5" to 7, "5.5" to 8, "6" to 8, "6.5" to 9, "7" to 10, "8" to 11, "9" to 12, "10" to 13, "11" to 14, "12" to 15, "13" to 17, "14" to 19, "15" to 21, "20" to 26),
        100 to mapOf("2.5" to 4, "3" to 5, "4" to 5, "4.5" to 7, "5" to 8, "5.5" to 9, "6" to 9, "6.5" to 10, "7" to 11, "8" to 12, "9" to 13, "10" to 15, "11" to 16, "12" to 17, "13" to 19, "14" to 21, "15" to 23, "20" to 29),
        120 to mapOf("2.5" to 5, "3" to 6, "4" to 7, "4.5" to 8, "5" to 9, "5.5" to 10, "6" to 11, "6.5" to 12, "7" to 13, "8" to 15, "9" to 16, "10" to 17, "11" to 19, "12" to 20, "13" to 22, "14" to 25, "15" to 27, "20" to 34),
        140 to mapOf("2.5" to 6, "3" to 7, "4" to 8, "4.5" to 9, "5" to 11, "5.5" to 12, "6" to 13, "6.5" to 14, "7" to 15, "8" to 17, "9" to 18, "10" to 20, "11" to 22, "12" to 24, "13" to 26, "14" to 29, "15" to 32, "20" to 40),
        160 to mapOf("2.5" to 6, "3" to 8, "4" to 9, "4.5" to 11, "5" to 12, "5.5" to 13, "6" to 14, "6.5" to 15, "7" to 17, "8" to 19, "9" to 21, "10" to 23, "11" to 25, "12" to 27, "13" to 30, "14" to 33, "15" to 36, "20" to 45),
        180 to mapOf("2.5" to 7, "3" to 9, "4" to 11, "4.5" to 12, "5" to 14, "5.5" to 15, "6" to 16, "6.5" to 17, "7" to 19, "8" to 22, "9" to 24, "10" to 26, "11" to 28, "12" to 30, "13" to 33, "14" to 37, "15" to 41, "20" to 51),
        200 to mapOf("2.5" to 8, "3" to 9, "4" to 12, "4.5" to 13, "5" to 15, "5.5" to 17, "6" to 18, "6.5" to 19, "7" to 21, "8" to 24, "9" to 26, "10" to 29, "11" to 31, "12" to 34, "13" to 37, "14" to 41, "15" to 45, "20" to 57),
        220 to mapOf("2.5" to 9, "3" to 10, "4" to 13, "4.5" to 15, "5" to 17, "5.5" to 18, "6" to 20, "6.5" to 21, "7" to 23, "8" to 26, "9" to 29, "10" to 31, "11" to 34, "12" to 37, "13" to 40, "14" to 45, "15" to 50, "20" to 62),
        250 to mapOf("2.5" to 10, "3" to 12, "4" to 15, "4.5" to 17, "5" to 19, "5.5" to 21, "6" to 22, "6.5" to 24, "7" to 26, "8" to 30, "9" to 32, "10" to 36, "11" to 39, "12" to 42, "13" to 46, "14" to 51, "15" to 57, "20" to 71)
    )

    // Rounds both inputs up to the next table entry; null if either is out of range.
    fun calculate(axles: Double, gradient: Double): WheelChockResult? {
        // Rejects zero and negative inputs before rounding; without this check, 0 axles would
        // silently round up to the 4-axle row.
        if (axles <= 0 || gradient <= 0) return null
        // Axles arrive as a Double, so fractions round up as well: 45 becomes 50 and 4.1 becomes
        // 8, while anything above 250 finds no row and returns null.
        val selectedAxles = axleCounts.firstOrNull { it >= axles } ?: return null
        // Same round-up for the column: 4.2 becomes 4.5, and anything above 20 returns null.
        val selectedGradient = gradients.firstOrNull { it >= gradient } ?: return null
        // Traced example: 45 axles at 4.2 selects row 50 and key "4.5", which yields 4 chocks.
        // Null here only happens if the key text is missing from the row, such as the empty key
        // gradientKey returns for an unlisted value.
        val chocks = values[selectedAxles]?.get(gradientKey(selectedGradient)) ?: return null

        // The raw axles come before the rounded axles, and the raw gradient before the rounded
        // gradient, with the chock count last.
        return WheelChockResult(
            axles,
            selectedAxles,
            gradient,
            selectedGradient,
            chocks
        )
    }

    /**
     * Maps a listed gradient to its key text: whole numbers lose ".0" and halves keep ".5". Exact
     * double comparison holds because calculate only passes values taken straight from gradients.
     * Any other value gets the empty key, which matches nothing.
     */
    private fun gradientKey(value: Double): String {
        return when {
            value == 2.5 -> "2.5"
            value == 3.0 -> "3"
            value == 4.0 -> "4"
            value == 4.5 -> "4.5"
            value == 5.0 -> "5"
            value == 5.5 -> "5.5"
            value == 6.0 -> "6"
            value == 6.5 -> "6.5"
            value == 7.0 -> "7"
            value == 8.0 -> "8"
            value == 9.0 -> "9"
            value == 10.0 -> "10"
            value == 11.0 -> "11"
            value == 12.0 -> "12"
            value == 13.0 -> "13"
            value == 14.0 -> "14"
            value == 15.0 -> "15"
            value == 20.0 -> "20"
            else -> ""
        }
    }

    fun formattedPromille(value: Double): String {
        // A value equal to its truncated Int counts as whole, so 6.0 prints as "6".
        return if (value == value.toInt().toDouble()) {
            value.toInt().toString()
        } else {
            "%.1f".format(value).replace('.', ',')
        }
    }
}
