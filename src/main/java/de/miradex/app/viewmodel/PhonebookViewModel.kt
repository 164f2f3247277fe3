/*
 * Holds the phonebook screen's state in one StateFlow and rebuilds its result list whenever the
 * query, filter mode, favourites or company contacts change. On creation it loads the favourite
 * keys, then, if a session token exists, refreshes company info, the phonebook and the company
 * contacts in that order. Three collectors mirror company changes, contact count and status text
 * into the state. Every path that changes the visible list ends in reload, which picks repository
 * search, favourites or local filtering by mode. Confirmations and corrections report back through
 * a callback with a success flag and a message.
 */
package de.miradex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.miradex.app.data.model.PhonebookDownloadEntry
import de.miradex.app.data.model.PhonebookEntry
import de.miradex.app.data.repository.Repositories
import de.miradex.app.data.repository.toDownloadEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PhonebookViewModel : ViewModel() {

    private val _state = MutableStateFlow(PhonebookUiState())
    val state: StateFlow<PhonebookUiState> = _state.asStateFlow()

    /**
     * Shared by onQueryChange and setFilterMode, so that typing and mode switches leave at most
     * one pending reload.
     */
    private var searchJob: Job? = null

    init {
        loadInitial()
    }

    private fun loadInitial() {
        viewModelScope.launch {
            refreshFavoritesSet()
            // Without a token, only the favourites set is loaded: no sync and no reload happen, so
            // results stay empty until refresh or a query change.
            val token = Repositories.session.token ?: return@launch
            // Firmeninfo zuerst holen, danach Telefonbuch und EVU-Kontakte.
            try { Repositories.company.refresh(token) } catch (_: Throwable) {}
            try {
                _state.value = _state.value.copy(isSyncing = true)
                Repositories.phonebook.refreshIfNeeded(token)
                Repositories.phonebook.refreshCompanyContacts(token)
                _state.value = _state.value.copy(isSyncing = false)
                // On success, isSyncing is cleared before the reload. On failure, the catch only
                // clears it, and reload is not called.
                reload()
            } catch (_: Throwable) {
                _state.value = _state.value.copy(isSyncing = false)
            }
        }
        viewModelScope.launch {
            Repositories.company.company.collect { c ->
                val token = Repositories.session.token ?: return@collect
                if (c != null) {
                    Repositories.phonebook.refreshCompanyContacts(token)
                } else {
                    Repositories.phonebook.clearCompanyContacts()
                }
                reload()
            }
        }
        viewModelScope.launch {
            Repositories.phonebook.companyContacts.collect { list ->
                _state.value = _state.value.copy(count = list.size)
                reload()
            }
        }
        viewModelScope.launch {
            Repositories.phonebook.companyContactsStatus.collect { s ->
                _state.value = _state.value.copy(status = s)
            }
        }
    }

    /** Manueller Sync: Firmeninfo, Telefonbuch und EVU-Kontakte neu laden. */
    fun refresh() {
        viewModelScope.launch {
            val token = Repositories.session.token ?: return@launch
            // Unlike the initial load, refresh always reaches reload, even when both syncs fail.
            _state.value = _state.value.copy(isSyncing = true, status = "Sync läuft…")
            try { Repositories.company.refresh(token) } catch (_: Throwable) {}
            try {
                Repositories.phonebook.refreshIfNeeded(token)
                Repositories.phonebook.refreshCompanyContacts(token)
            } catch (_: Throwable) {}
            _state.value = _state.value.copy(isSyncing = false)
            reload()
        }
    }

    fun onQueryChange(query: String) {
        _state.value = _state.value.copy(query = query)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job, so with keystrokes 100 ms apart only the
            // last one's reload runs, 150 ms after it.
            delay(150) // leichtes Debounce bei schneller Eingabe
            reload()
        }
    }

    fun setFilterMode(mode: PhonebookFilterMode) {
        // Selecting the current mode again returns early without a reload.
        if (_state.value.filterMode == mode) return
        _state.value = _state.value.copy(filterMode = mode)
        searchJob?.cancel()
        searchJob = viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        // The query and mode come from the snapshot s. The final copy uses the current state, so
        // fields changed in the meantime, such as the query, are kept.
        val s = _state.value
        _state.value = s.copy(isLoading = true)
        // Suche über das Repository für ALL/FAVORITES, lokale Filterung für EVU.
        val favs = try { Repositories.phonebook.favoriteKeys() } catch (_: Throwable) { emptySet<String>() }
        val results: List<PhonebookEntry> = when (s.filterMode) {
            PhonebookFilterMode.ALL -> {
                // In ALL mode a blank query shows nothing rather than the whole phonebook.
                if (s.query.isBlank()) {
                    emptyList()
                } else {
                    Repositories.phonebook.search(s.query)
                }
            }
            PhonebookFilterMode.FAVORITES -> {
                Repositories.phonebook.favoriteEntries(s.query.trim())
            }
            PhonebookFilterMode.EVU -> {
                val q = s.query.trim()
                // Filters the in-memory company contacts case-insensitively on ort, rl100 and the
                // nullable phone, mobile and note fields; an empty trimmed query keeps every
                // entry. For example, " ber " trims to "ber" and matches ort "Berlin".
                Repositories.phonebook.companyContacts.value.filter { e ->
                    if (q.isEmpty()) true else (
                        e.ort.contains(q, ignoreCase = true) ||
                        e.rl100.contains(q, ignoreCase = true) ||
                        (e.telefon?.contains(q, ignoreCase = true) == true) ||
                        (e.mobil?.contains(q, ignoreCase = true) == true) ||
                        (e.notiz?.contains(q, ignoreCase = true) == true)
                    )
                }
            }
        }
        _state.value = _state.value.copy(results = results, favKeys = favs, isLoading = false)
    }

    private fun refreshFavoritesSet() {
        try {
            _state.value = _state.value.copy(favKeys = Repositories.phonebook.favoriteKeys())
        } catch (_: Throwable) { /* ignorieren */ }
    }

    /** Umschalten eines Favoriten. Setzt `favKeys` neu. */
    fun toggleFavorite(entry: PhonebookEntry) {
        try {
            Repositories.phonebook.toggleFavorite(entry.favoriteKey)
            // favKeys is re-read from the repository after the toggle rather than updated locally.
            _state.value = _state.value.copy(favKeys = Repositories.phonebook.favoriteKeys())
            // Listenansicht sofort nachziehen (relevant im FAVORITES-Filtermodus)
            if (_state.value.filterMode == PhonebookFilterMode.FAVORITES) {
                viewModelScope.launch { reload() }
            }
        } catch (_: Throwable) { /* still */ }
    }

    /** Bestätigt die Daten eines Eintrags. */
    fun confirmEntry(entry: PhonebookEntry, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Without a token the callback gets false and a not-logged-in message, and no request
            // is sent.
            val token = Repositories.session.token ?: return@launch onResult(false, "Nicht angemeldet")
            val ok = Repositories.phonebook.submitConfirmation(token, toDownloadEntry(entry))
            onResult(ok, if (ok) "Danke, Bestätigung an die Redaktion geschickt." else "Senden fehlgeschlagen.")
        }
    }

    /** "Daten bearbeiten": Korrektur mit vorgeschlagenen Werten senden. */
    fun submitCorrection(
        original: PhonebookEntry,
        proposed: PhonebookDownloadEntry,
        comment: String?,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val token = Repositories.session.token ?: return@launch onResult(false, "Nicht angemeldet")
            val ok = Repositories.phonebook.submitCorrection(token, toDownloadEntry(original), proposed, comment)
            onResult(ok, if (ok) "Korrektur wurde gesendet." else "Senden fehlgeschlagen.")
        }
    }
}
