package de.miradex.app.viewmodel

/** [verificationEmailNeeded]: the e-mail that still has to be confirmed, else null. */
data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val loggedIn: Boolean = false,
    val verificationEmailNeeded: String? = null,
)
