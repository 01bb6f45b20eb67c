/*
 * Renders a full-width, single-line outlined search field bound to a shared MutableState string.
 * It reads the text through searchQueryValue, writes each edit through setSearchQueryValue, and
 * passes the current text to onSearch when the keyboard's search action is pressed.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SearchScreenTextFieldContent(
    private val onSearch: (String) -> Unit,
    private val q: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The field is controlled, so it shows whatever q holds after setSearchQueryValue runs. An
        // edit appears only if that helper stores it. onSearch reads q when the key is pressed, so
        // it gets the latest text, and a blank query is still passed through from here.
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            value = searchQueryValue(q),
            onValueChange = { setSearchQueryValue(q, it) },
            placeholder = searchFieldPlaceholder,
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch(searchQueryValue(q)) })
        )
    }
}
