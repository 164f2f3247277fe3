/*
 * Turns epoch milliseconds, numbers, speeds, distances and elapsed seconds into display strings,
 * using German dates and decimal commas except in the ISO date and time forms. The four date
 * formatters are built once and shared by every call, while number formats are built fresh on each
 * call.
 */
package de.miradex.app.util

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Format {
    private val deDate = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
    private val deDateTime = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
    private val isoDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val isoTime = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun date(millis: Long): String = deDate.format(Date(millis))
    fun dateTime(millis: Long): String = deDateTime.format(Date(millis))
    fun iso(millis: Long): String = isoDate.format(Date(millis))
    fun isoTimeOfDay(millis: Long): String = isoTime.format(Date(millis))

    /**
     * Fixing both minimum and maximum fraction digits gives a constant number of decimals, e.g.
     * number(3.14159, 2) gives "3,14" and number(2.0) gives "2,0".
     */
    fun number(value: Double, decimals: Int = 1): String {
        val nf = NumberFormat.getNumberInstance(Locale.GERMAN).apply {
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
        }
        return nf.format(value)
    }

    /**
     * German grouping uses dots, so 12345 becomes "12.345".
     */
    fun intNumber(value: Int): String = NumberFormat.getNumberInstance(Locale.GERMAN).format(value)

    /**
     * Multiplying by 3.6 converts metres per second to km/h, e.g. 10f gives "36,0 km/h".
     */
    fun speedKmh(metersPerSecond: Float): String = String.format(Locale.GERMAN, "%.1f km/h", metersPerSecond * 3.6f)

    /**
     * From 1000 m on the value is shown in km with two decimals, e.g. 1234.5 gives "1,23 km";
     * below that it is rounded to whole metres, so 999.6 gives "1000 m".
     */
    fun distance(meters: Double): String =
        if (meters >= 1000) String.format(Locale.GERMAN, "%.2f km", meters / 1000.0)
        else String.format(Locale.GERMAN, "%.0f m", meters)
}

/** Elapsed seconds as "m:ss", from one hour on as "h:mm:ss". */
fun formatDuration(seconds: Long): String =
    if (seconds >= 3600) String.format(Locale.GERMAN, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    else String.format(Locale.GERMAN, "%d:%02d", seconds / 60, seconds % 60)
