/*
 * Callback that stores an image URL in shared state; it only ever sets a non-null value.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.MutableState

internal class ChatScreenSetPreviewUrl(
    private val previewImageUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        previewImageUrl.value = it
    }
}
