/*
 * Renders a tappable rounded chip that shows a fixed assistant mention and passes taps to onClick.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

/** 可点击的「@AI助手」提示块。 */
@Composable
fun AssistantChip(onClick: () -> Unit) {
    // Clip comes before background and clickable, so the tint and the ripple follow the 8dp
    // corners; padding comes after clickable, so the padded area also takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.18f))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
    ) {
        // The cyan text color is fixed and does not come from the theme.
        LText("@AI助手", color = Color(0xFF3EE6FF), fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
    }
}
