/*
 * Renders a back-arrow button that pops the top entry off the given NavController's back stack,
 * returning to the previous screen.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun AccountScreenBackButton(
    navController: NavController,
) {
    // popBackStack's Boolean result is ignored, so with nothing to pop a click simply does
    // nothing.
    IconButton(
        onClick = { navController.popBackStack() },
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    )
}
