/*
 * Renders an ask button's label as a row lambda, chosen from whether a request is running or has
 * already answered or failed.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.i18n.LText

internal class ChatScreenAskLabel(
    private val asking: Boolean,
    private val askAnswer: AiAskOut?,
    private val askError: String?,
) : @Composable (RowScope) -> Unit {

    @Composable
    override operator fun invoke(rowScope: RowScope) {
        // Asking takes precedence, so an earlier answer or error still shows the in-progress text;
        // either one alone selects the retry text.
        LText(
            if (asking) "回答中…" else if (askAnswer == null && askError == null) "提问" else "重试",
            fontSize = 13.sp
        )
    }
}
