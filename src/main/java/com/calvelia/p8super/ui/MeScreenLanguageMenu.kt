/*
 * Renders three fixed language choices as text buttons, each showing its label and passing its
 * code to the caller's callback.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Language picker: one text button per supported language; picking one closes the picker. */
@Composable
internal fun LanguageMenu(
    languageOpen: MutableState<Boolean>,
    onSelectLanguage: (String) -> Unit,
) {
    Column {
        for ((code, label) in listOf("en" to "English", "zh-Hant" to "繁體中文", "zh-Hans" to "简体中文")) {
            // The caller's open flag is cleared before the code is passed on, so it stays false
            // even if the callback throws.
            TextButton(onClick = { languageOpen.value = false; onSelectLanguage(code) }) {
                Text(label, fontSize = 14.sp)
            }
        }
    }
}
