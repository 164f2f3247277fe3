/*
 * Shows a centred row of two text buttons separated by a dot. Each button opens a fixed web page
 * through openUrl, using the Context captured during composition.
 */
package de.miradex.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Rechtlicher Footer mit Links zu Datenschutz und Impressum.
 */
@Composable
fun LegalFooter(modifier: Modifier = Modifier) {
    // The Context is read here during composition because CompositionLocal values cannot be read
    // inside the non-composable onClick lambdas.
    val context = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { openUrl(context, "https://app.example/datenschutz") }) {
            Text("Datenschutz", style = MaterialTheme.typography.labelSmall)
        }
        Text(
            "·",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        TextButton(onClick = { openUrl(context, "https://app.example/impressum") }) {
            Text("Impressum", style = MaterialTheme.typography.labelSmall)
        }
    }
}

internal fun openUrl(context: Context, url: String) {
    // runCatching swallows failures such as ActivityNotFoundException when no app can handle the
    // link, so a tap then does nothing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context is not an Activity, for
        // example the application context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
