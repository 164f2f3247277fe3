/*
 * Stateless building blocks for the authentication screens. Callers hold the field text and
 * loading flags and pass them in together with change callbacks. The pieces usually sit inside an
 * AuthCard column, whose fixed spacing separates them. Colours come from the Material theme, so
 * the error and button styling follow whatever theme is active.
 */
package de.miradex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Karte der Auth-Screens: eine Spalte mit Abstand zwischen den Elementen. */
@Composable
fun AuthCard(content: @Composable ColumnScope.() -> Unit) {
    // Fills the available width. The inner column adds 20dp padding and 14dp between children, so
    // callers need no spacers of their own.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        // content is handed straight to Column as its ColumnScope lambda, so callers can use
        // column-scoped modifiers such as weight or align.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
}

/** Fehlermeldung in einer roten Box. */
@Composable
fun ErrorBox(text: String) {
    // errorContainer and onErrorContainer are Material's matching background and foreground pair,
    // so the text keeps the contrast the theme defines.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Text(text, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/**
 * Uses the email keyboard with ImeAction.Next, so the keyboard action moves focus on to the
 * following field instead of closing the keyboard.
 */
@Composable
fun EmailField(email: String, onEmailChange: (String) -> Unit) {
    // The icon has no content description because it is decorative; the label already names the
    // field.
    OutlinedTextField(
        value = email, onValueChange = onEmailChange, label = { Text("Email") },
        leadingIcon = { Icon(Icons.Default.Email, null) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
    )
}

/**
 * imeAction defaults to Done, which suits the last field of a form; pass ImeAction.Next when
 * another input follows.
 */
@Composable
fun PasswordField(passwort: String, onPasswortChange: (String) -> Unit, imeAction: ImeAction = ImeAction.Done) {
    // PasswordVisualTransformation only masks what is displayed; onPasswortChange still receives
    // the plain text.
    OutlinedTextField(
        value = passwort, onValueChange = onPasswortChange, label = { Text("Passwort") },
        leadingIcon = { Icon(Icons.Default.Lock, null) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
    )
}

/** Hauptbutton; während [isLoading] zeigt er einen Fortschrittskreis und ist gesperrt. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    // The button is disabled when enabled is false or isLoading is true. For example, enabled=true
    // with isLoading=true gives a disabled button, which blocks a second submit. The fixed 54dp
    // height keeps the button the same size when the text is replaced by the 22dp spinner.
    Button(onClick, Modifier.fillMaxWidth().height(54.dp), enabled = enabled && !isLoading, shape = RoundedCornerShape(16.dp)) {
        if (isLoading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text(text)
    }
}
