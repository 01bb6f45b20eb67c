/*
 * Wraps Compose's Text so that every visible string is translated first. The zh argument, which
 * defaults to text, is passed to L10n.t, and the result is drawn with the remaining styling
 * arguments unchanged. Callers therefore pass the Chinese source string, not already-translated
 * text. When both text and zh are given, zh wins and text is ignored.
 */
package com.calvelia.p8super.i18n

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Material3 [Text] whose Chinese literal goes through [L10n.t] first. [zh] names the same
 * string as [text] (one caller passes it under that name).
 */
@Composable
fun LText(
    text: String = "",
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
    zh: String = text,
) {
    // Only the string is translated. Color, size and the other parameters pass straight through,
    // and Unspecified values leave the choice to style and the theme.
    Text(
        text = L10n.t(zh),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        style = style,
    )
}
