/*
 * Renders an invite-code form whose state lives entirely in MutableState holders supplied by the
 * caller. The composable reads and writes those holders, so it recomposes whenever the caller or
 * the submit work changes them. Pressing the button passes the same holders and the coroutine
 * scope to a companion helper, which launches the submit work on that scope. Messages in info and
 * error appear only while they are non-null.
 */
package de.miradex.app.ui.screens.company

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBusiness
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content for the company screen: lets the user enter an invite code to link
 * with a company so they can receive directives and templates.
 */
internal class CompanyScreenInviteContent(
    private val scope: CoroutineScope,
    private val inviteCode: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>
) {
    /**
     * Declaring invoke as an operator lets the owner call an instance like a composable function,
     * for example content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.AddBusiness,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "Mit Unternehmen verknüpfen",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                )
            }
            Text(
                text = "Gib den Einladungscode ein, den du von deinem Unternehmen bekommen hast, um Weisungen und Vorlagen zu erhalten.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Delegating to the caller's holder means each keystroke writes straight into shared
            // state, so the submit step reads the current code without it being passed separately.
            var code by inviteCode
            // Input is stored uppercased, so typing "ab12" leaves "AB12" in inviteCode and on
            // screen.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Einladungscode") },
                leadingIcon = { Icon(Icons.Default.VpnKey, contentDescription = null) },
                singleLine = true
            )
            // The button is disabled for a whitespace-only code such as "  " and while loading is
            // true, which blocks a second submission while one is still running.
            val enabled = code.isNotBlank() && !loading.value
            Button(
                onClick = { submitInviteCode(scope, loading, info, error, inviteCode) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = enabled
            ) {
                // The label receives the loading holder so it can reflect the request state.
                SubmitButtonLabel(loading)
            }
            // When info is null no text is composed, so no spacing slot is used for it.
            info.value?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // Info and error are separate holders, so both messages can be shown together, with
            // info above error.
            error.value?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }

    companion object {
        /**
         * The states arrive as parameters because the companion object has no access to an
         * instance's fields.
         */
        private fun submitInviteCode(
            scope: CoroutineScope,
            loading: MutableState<Boolean>,
            info: MutableState<String?>,
            error: MutableState<String?>,
            inviteCode: MutableState<String>
        ) {
            // The block runs as a child of scope, so cancelling that scope cancels it; this call
            // returns at once without waiting for a result.
            scope.launch(block = submitInviteCodeBlock(loading, info, error, inviteCode))
        }
    }
}
