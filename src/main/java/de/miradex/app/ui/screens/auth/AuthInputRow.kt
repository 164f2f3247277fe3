/*
 * A generic single-line input and a thin button adapter for the auth screens. Each screen picks
 * the label, icon and keyboard type, and passwords are masked through one flag.
 */
package de.miradex.app.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import de.miradex.app.ui.components.PrimaryButton

/** Eingabezeile der Auth-Screens; bei [isPassword] wird der Text verdeckt. */
@Composable
fun AuthInputRow(
    label: String,
    icon: ImageVector,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
) {
    // isPassword overrides keyboardType. With isPassword=true, a passed KeyboardType.Number is
    // ignored and the password keyboard is used. No ImeAction is set, so the KeyboardOptions
    // default applies.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) },
        leadingIcon = { Icon(icon, null) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
    )
}

/**
 * Same as PrimaryButton, except that loading comes before enabled. Positional callers such as
 * AuthPrimaryButton("Bestätigen", state.isLoading, code.isNotBlank()) depend on this order, so
 * reordering the parameters would silently swap the two Booleans.
 */
@Composable
fun AuthPrimaryButton(text: String, loading: Boolean, enabled: Boolean, onClick: () -> Unit) =
    PrimaryButton(text = text, enabled = enabled, isLoading = loading, onClick = onClick)
