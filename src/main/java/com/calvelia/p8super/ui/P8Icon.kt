/*
 * Central icon set plus a sized, decorative icon composable: P8Icons picks Material vectors, and
 * P8Icon draws any of them at a fixed size in the ambient tint.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's icon set (Material vectors). */
object P8Icons {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val QrScan: ImageVector get() = Icons.Filled.QrCodeScanner
}

/** Decorative icon; the text beside it carries the meaning. */
@Composable
fun P8Icon(icon: ImageVector, tint: Color = LocalContentColor.current, size: Dp = 22.dp) {
    // A null description keeps accessibility services from announcing the icon.
    Icon(icon, contentDescription = null, modifier = Modifier.size(size), tint = tint)
}
