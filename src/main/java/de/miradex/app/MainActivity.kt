package de.miradex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.miradex.app.api.ApiClient
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.MiraDexApp
import de.miradex.app.ui.theme.MiraDexTheme

/** Starts the app: repositories and API client first, then the navigation graph in the app's theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Repositories.init(applicationContext)
        ApiClient.init(applicationContext)
        setContent { MiraDexTheme { MiraDexApp() } }
    }
}
