/*
 * Keeps the stored Wegstrecke measurements in memory as a StateFlow and mirrors them to
 * SharedPreferences as one JSON string. At construction, load reads the stored JSON once. Each of
 * save, delete and clear replaces the flow's list and then calls persist, so observers and storage
 * hold the same list.
 */
package de.miradex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import de.miradex.app.data.model.WegstreckeMeasurement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WegstreckeRepository(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("miradex_wegstrecke", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * load runs during construction, so prefs and gson must stay declared above this line to be
     * initialised when it is called.
     */
    private val _measurements = MutableStateFlow(load())
    val measurements: StateFlow<List<WegstreckeMeasurement>> = _measurements.asStateFlow()

    /**
     * Example: with 50 entries stored, the new one is prepended to make 51, and take(50) drops the
     * oldest entry at the end.
     */
    fun save(measurement: WegstreckeMeasurement) {
        // Newest first, keep at most 50 entries
        _measurements.value = (listOf(measurement) + _measurements.value).take(50)
        persist()
    }

    fun delete(id: String) {
        _measurements.value = _measurements.value.filterNot { it.id == id }
        persist()
    }

    fun clear() {
        _measurements.value = emptyList()
        persist()
    }

    private fun load(): List<WegstreckeMeasurement> {
        val json = prefs.getString(KEY, null) ?: return emptyList()
        // Unparseable stored JSON gives an empty list instead of an exception, and that empty list
        // is written back on the next change.
        return runCatching {
            gson.fromJson(json, Array<WegstreckeMeasurement>::class.java).toList()
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        prefs.edit().putString(KEY, gson.toJson(_measurements.value)).apply()
    }

    companion object {
        private const val KEY = "wegstrecke_measurements"
    }
}
