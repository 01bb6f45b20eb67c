/*
 * Renders the multi-line editor for the post body as a controlled BasicTextField. The displayed
 * value comes from the shared text state, and each edit is written straight back to that state.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PostReaderEditorField(
    private val text: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        val value = text.value
        // Without this write-back the field would keep showing the old value, because
        // BasicTextField displays only what value supplies.
        val onValueChange = remember {
            { newText: String -> text.value = newText }
        }
        // Padding comes after background, so the 10 dp inset sits inside the tinted rounded box.
        // The fixed 240 dp height keeps the box size constant as the text grows.
        val modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
            .padding(10.dp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp))
    }
}
