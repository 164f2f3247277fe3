package de.miradex.app.viewmodel

import de.miradex.app.data.model.PhonebookEntry

enum class PhonebookFilterMode { ALL, FAVORITES, EVU }

/** [count]: number of EVU contacts; [status]: last EVU contact sync message. */
data class PhonebookUiState(
    val query: String = "",
    val filterMode: PhonebookFilterMode = PhonebookFilterMode.ALL,
    val results: List<PhonebookEntry> = emptyList(),
    val favKeys: Set<String> = emptySet(),
    val isLoading: Boolean = false,
    val isSyncing: Boolean = false,
    val count: Int = 0,
    val status: String? = null,
)
