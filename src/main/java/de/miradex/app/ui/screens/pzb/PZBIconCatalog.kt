/*
 * Maps string keys to a Material icon and a German display title for the PZB screens. A fixed list
 * of Entry values is the only source of data, and a key-indexed map is built from it once. The
 * icon and title functions each look up that map on their own, so for any given key both resolve
 * to the same entry or both to the fallback. After initialization the object holds no changing
 * state, and its lookups need no particular call order.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirlineSeatReclineExtra
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsRailway
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.LinearScale
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Traffic
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Symbol-Katalog für PZB: ordnet Keys ein Symbol und einen Titel zu.
 * Unbekannte Keys fallen auf das Label-Symbol und „Eigenes Feld“ zurück.
 */
internal object PZBIconCatalog {
    /**
     * Key strings are spelled like the Material icon they point to, e.g. "Train" for
     * Icons.Default.Train, while the title is the German label shown for it.
     */
    data class Entry(
        val key: String,
        val icon: ImageVector,
        val title: String,
    )

    /**
     * Public list kept in declaration order. Keys must stay unique, because byKey would quietly
     * keep only the last entry for a repeated key. The "Label" entry has the same icon and title
     * as the lookup fallback, so an unknown key and "Label" look identical.
     */
    val entries =
        listOf(
            Entry("Train", Icons.Default.Train, "Zug"),
            Entry("DirectionsRailway", Icons.Default.DirectionsRailway, "Bahn"),
            Entry("Tag", Icons.Default.Tag, "Nummer"),
            Entry("Route", Icons.Default.Route, "Strecke"),
            Entry("Timeline", Icons.Default.Timeline, "Timeline"),
            Entry("Traffic", Icons.Default.Traffic, "Signal"),
            Entry("Cable", Icons.Default.Cable, "Kabel"),
            Entry("Speed", Icons.Default.Speed, "Geschwindigkeit"),
            Entry("AirlineSeatReclineExtra", Icons.Default.AirlineSeatReclineExtra, "Führerstand"),
            Entry("ErrorOutline", Icons.Default.ErrorOutline, "Ursache"),
            Entry("Edit", Icons.Default.Edit, "Bemerkung"),
            Entry("Label", Icons.Default.Label, "Eigenes Feld"),
            Entry("Report", Icons.Default.Report, "Meldung"),
            Entry("Warning", Icons.Default.Warning, "Warnung"),
            Entry("Engineering", Icons.Default.Engineering, "Technik"),
            Entry("Build", Icons.Default.Build, "Werkzeug"),
            Entry("Tune", Icons.Default.Tune, "Regler"),
            Entry("Event", Icons.Default.Event, "Kalender"),
            Entry("Schedule", Icons.Default.Schedule, "Uhrzeit"),
            Entry("LocationOn", Icons.Default.LocationOn, "Standort"),
            Entry("Map", Icons.Default.Map, "Karte"),
            Entry("Place", Icons.Default.Place, "Ort"),
            Entry("MyLocation", Icons.Default.MyLocation, "Position"),
            Entry("Notes", Icons.Default.Notes, "Notiz"),
            Entry("Description", Icons.Default.Description, "Beschreibung"),
            Entry("Info", Icons.Default.Info, "Info"),
            Entry("Numbers", Icons.Default.Numbers, "Zahl"),
            Entry("Bolt", Icons.Default.Bolt, "Strom"),
            Entry("PowerSettingsNew", Icons.Default.PowerSettingsNew, "Power"),
            Entry("Flag", Icons.Default.Flag, "Flagge"),
            Entry("Timer", Icons.Default.Timer, "Timer"),
            Entry("Straighten", Icons.Default.Straighten, "Meter"),
            Entry("LinearScale", Icons.Default.LinearScale, "Linie"),
            Entry("Sensors", Icons.Default.Sensors, "Sensor"),
            Entry("Receipt", Icons.Default.Receipt, "Beleg"),
            Entry("CheckCircle", Icons.Default.CheckCircle, "Erledigt"),
            Entry("Visibility", Icons.Default.Visibility, "Sicht"),
        )

    /**
     * Built once when the object is first accessed. Matching is exact and case-sensitive, so
     * "train" misses "Train" and gets the fallback.
     */
    private val byKey = entries.associateBy { it.key }

    /**
     * A null key, or one not in entries, gives null from the map, and the elvis operator then
     * returns the label icon. For example, icon("Speed") gives Icons.Default.Speed and icon(null)
     * gives Icons.Default.Label.
     */
    fun icon(key: String?): ImageVector = byKey[key]?.icon ?: Icons.Default.Label

    /**
     * Uses the same lookup as icon, so title and icon never disagree for a key. For example,
     * title("Bolt") returns "Strom" and title("bolt") returns "Eigenes Feld".
     */
    fun title(key: String?): String = byKey[key]?.title ?: "Eigenes Feld"
}
