/*
 * Renders the back control as an icon button whose click runs the onBack callback given at
 * construction.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SearchScreenBackButtonContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = backIcon
        )
    }
}
