package com.calvelia.p8super.ui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.noties.markwon.Markwon
import io.noties.markwon.ext.latex.JLatexMathPlugin
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tasklist.TaskListPlugin
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin

private val DISPLAY_ONE_LINE = Regex("""(?m)^([ ]{0,3})\$\$([ \t]*)([^\n]+?)[ \t]*\$\$[ \t]*$""")
private val INLINE_MATH = Regex("""(?<!\$)\$(?!\$)([^$\n]+?)(?<!\\)\$(?!\$)""")

/** 把单行式 $$...$$ 改写为分隔符独占一行的形式，并把行内 $...$ 改写为 $$...$$。 */
fun normalizeLatex(src: String): String {
    if (src.indexOf('$') < 0) return src
    var out = DISPLAY_ONE_LINE.replace(src) { m ->
        val indent = m.groupValues[1]
        "$indent\$\$\n$indent${m.groupValues[3].trim()}\n$indent\$\$"
    }
    out = INLINE_MATH.replace(out) { m -> "\$\$${m.groupValues[1]}\$\$" }
    return out
}

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    textColor: Color = Color.Unspecified,
    fontSize: TextUnit = 14.sp,
    lineHeight: TextUnit = 21.sp,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val argb = if (textColor == Color.Unspecified) 0xFFE7EAF0.toInt() else textColor.toArgb()
    val sizePx = with(density) { fontSize.toPx() }
    // Extra spacing added between lines so the total matches lineHeight
    val gapPx = with(density) { lineHeight.toPx() } - sizePx
    val lineExtraPx = gapPx.coerceAtLeast(0f)
    val factory = remember(argb, sizePx, lineExtraPx) {
        { c: Context ->
            TextView(c).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setTextColor(argb)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
                setLineSpacing(lineExtraPx, 1f)
                includeFontPadding = false
                movementMethod = LinkMovementMethod.getInstance()
                setTextIsSelectable(true)
                setLinkTextColor(0xFF7FA8FF.toInt())
            }
        }
    }
    val markwon = remember(sizePx) {
        Markwon.builder(ctx.applicationContext)
            .usePlugin(MarkwonInlineParserPlugin.create())
            .usePlugin(StrikethroughPlugin.create())
            .usePlugin(TaskListPlugin.create(ctx.applicationContext))
            .usePlugin(TablePlugin.create(ctx.applicationContext))
            .usePlugin(JLatexMathPlugin.create(sizePx, sizePx * 1.35f) { b ->
                b.inlinesEnabled(true)
            })
            .build()
    }
    val rendered = remember(markdown) { normalizeLatex(markdown) }
    val update = remember(rendered, markwon, argb, sizePx, lineExtraPx, markdown) {
        { tv: TextView ->
            tv.setTextColor(argb)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            tv.setLineSpacing(lineExtraPx, 1f)
            try { markwon.setMarkdown(tv, rendered) } catch (e: Throwable) { tv.text = markdown }
        }
    }
    AndroidView(factory = factory, modifier = modifier, update = update)
}
