package de.miradex.app.data.repository

import android.content.Context
import com.google.gson.Gson
import de.miradex.app.data.model.StreckenkenntnisItem
import de.miradex.app.data.model.StreckenkenntnisSettings
import de.miradex.app.data.model.StreckenkenntnisStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StreckenkenntnisRepository(context: Context) {
    private val prefs = context.getSharedPreferences("miradex_strecken", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * load() runs while the object is being built, so prefs and gson must stay declared above this
     * line.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<StreckenkenntnisItem>> = _items.asStateFlow()

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<StreckenkenntnisSettings> = _settings.asStateFlow()

    /** Warnschwelle — delegiert an [settings]. */
    val threshold: Int get() = _settings.value.warningThresholdDays

    /**
     * The flow is updated at once; apply() writes to disk in the background.
     */
    fun setSettings(settings: StreckenkenntnisSettings) {
        _settings.value = settings
        prefs.edit().putString(KEY_SETTINGS, gson.toJson(settings)).apply()
    }

    /** Setzt nur die Warnschwelle. */
    fun setThreshold(days: Int) = setSettings(_settings.value.copy(warningThresholdDays = days))

    /** Status der Strecke nach den aktuellen Einstellungen und deren Warnschwelle. */
    fun statusFor(item: StreckenkenntnisItem): StreckenkenntnisStatus =
        item.status(_settings.value, _settings.value.warningThresholdDays)

    /** Display-Text für "Gültig bis". */
    fun gueltigBisDisplayFor(item: StreckenkenntnisItem): String? = item.gueltigBisDisplay(_settings.value)

    /** Verbleibende Tage nach den aktuellen Einstellungen. */
    fun daysRemainingFor(item: StreckenkenntnisItem): Int? = item.daysRemaining(_settings.value)

    /** Anzahl Strecken, deren Status nicht OK ist. */
    val unacknowledgedWarningCount: Int
        get() = _items.value.count { statusFor(it) != StreckenkenntnisStatus.OK }

    fun save(item: StreckenkenntnisItem) {
        val list = _items.value.toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        // An existing id is replaced in place and keeps its position; a new id goes to the front
        // of the list.
        if (idx >= 0) list[idx] = item else list.add(0, item)
        _items.value = list
        persist()
    }

    fun delete(id: String) {
        // An unknown id leaves the list unchanged, but it is still written again.
        _items.value = _items.value.filterNot { it.id == id }
        persist()
    }

    /** Setzt das "letzte Befahrung"-Datum der Strecke `id` auf `atMillis`. */
    fun markDriven(id: String, atMillis: Long = System.currentTimeMillis()) {
        _items.value.firstOrNull { it.id == id }?.let {
            // The drive becomes the new anchor, so a warning ends once the status is OK again
            // (warnings have no separate acknowledgement). An unknown id changes nothing.
            save(it.copy(letztesBefahrenAmMillis = atMillis))
        }
    }

    private fun load(): List<StreckenkenntnisItem> {
        val json = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        // Unreadable or mismatched JSON gives an empty list instead of failing; the next persist()
        // then overwrites the stored value.
        return runCatching { gson.fromJson(json, Array<StreckenkenntnisItem>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    private fun loadSettings(): StreckenkenntnisSettings {
        prefs.getString(KEY_SETTINGS, null)?.let { json ->
            runCatching { gson.fromJson(json, StreckenkenntnisSettings::class.java) }.getOrNull()?.let { return it }
        }
        // Fallback: alten reinen Einzelwert übernehmen.
        val legacy = prefs.getInt(KEY_LEGACY_THRESHOLD, -1)
        // Used only when no readable settings are stored. Missing (-1), zero or negative values
        // give the defaults.
        return if (legacy > 0) StreckenkenntnisSettings(warningThresholdDays = legacy) else StreckenkenntnisSettings()
    }

    private fun persist() {
        prefs.edit().putString(KEY_ITEMS, gson.toJson(_items.value)).apply()
    }

    companion object {
        private const val KEY_ITEMS = "strecken_items"
        private const val KEY_LEGACY_THRESHOLD = "strecken_threshold"
        private const val KEY_SETTINGS = "strecken_settings"
    }
}
