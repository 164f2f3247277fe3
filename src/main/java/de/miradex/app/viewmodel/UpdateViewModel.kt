/*
 * Exposes at most one pending update offer to the UI, checked once per view-model instance through
 * the shared update repository. The flow holds null until the check reports an available,
 * unsuppressed update, and each user action clears it again.
 */
package de.miradex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.miradex.app.data.model.AndroidUpdateResponse
import de.miradex.app.data.repository.Repositories
import de.miradex.app.data.repository.UpdateRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel : ViewModel() {

    data class PendingUpdate(val info: AndroidUpdateResponse) {
        val mandatory: Boolean get() = info.mandatory
    }

    private val _pending = MutableStateFlow<PendingUpdate?>(null)
    val pending: StateFlow<PendingUpdate?> = _pending.asStateFlow()

    private var didCheck = false

    fun checkOnce() {
        // The flag is set before launching, so a failing or still-running check is never repeated
        // by later calls.
        if (didCheck) return
        didCheck = true
        viewModelScope.launch {
            val state = Repositories.update.checkForUpdate()
            if (state is UpdateRepository.UpdateState.Available && !state.suppressed) {
                _pending.value = PendingUpdate(state.info)
            }
        }
    }

    fun remindLater() {
        Repositories.update.snooze()
        _pending.value = null
    }

    fun skip() {
        // Skips the pending version before clearing; with nothing pending, no version is recorded.
        _pending.value?.info?.let { Repositories.update.skipVersion(it.versionCode) }
        _pending.value = null
    }

    fun dismiss() {
        _pending.value = null
    }
}
