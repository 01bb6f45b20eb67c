/*
 * Chooses the save button's text from the shared saving flag, showing an in-progress label while a
 * save runs and the normal save label otherwise.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calvelia.p8super.i18n.LText

internal class PostReaderEditButtonLabel(
    private val saving: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        LText(if (saving.value) "保存中…" else "保存并重新审核")
    }
}
