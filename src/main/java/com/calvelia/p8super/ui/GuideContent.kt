/*
 * Renders the article guide panel as a plain composable. Its state picks one of four views:
 * loading, error, no guide, or the guide. In the guide view the section texts come from separate
 * parameters, so guide itself is only checked for null. Compared with the chat summary panel,
 * summary here is nullable and only null hides it. Points also get a 要点 header, the conclusion is
 * shown even when it matches the summary, and there is no source-count footer.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.i18n.LText

// ---------------- 文章导读 ----------------

@Composable
internal fun GuideContent(
    loading: Boolean,
    error: String?,
    guide: AiSummaryOut?,
    title: String,
    summary: String?,
    points: List<String>,
    audience: String,
    conclusion: String,
) {
    // Height is capped at 420dp, so a long guide scrolls inside this box instead of growing the
    // surrounding layout.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Order decides precedence: loading hides any error, and an error hides the missing-guide
        // text. A stale error therefore stays hidden while a reload runs.
        when {
            // The spinner row matches the chat summary loading row: an 18dp indicator, a 10dp gap,
            // then the label.
            loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                LText("AI 正在阅读这篇文章…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
            }
            // Only null falls through, so an empty error string still takes precedence over the
            // guide.
            error != null -> LText(error, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp)
            // guide is tested only for null and its fields are never read. A non-null guide with a
            // blank title, null summary, no points and blank audience and conclusion draws nothing
            // at all.
            guide == null -> LText("暂无导读", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
            else -> {
                // A blank title skips both the heading and its 6dp spacer, so the summary starts
                // at the top.
                if (title.isNotBlank()) {
                    LText(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                }
                // 摘要：Markdown 渲染
                // Only null skips the summary; an empty or blank string is still passed to
                // MarkdownDocument.
                if (summary != null) {
                    MarkdownDocument(
                        text = summary,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
                // Empty points hide the header too; each point is shown with a "· " prefix.
                if (points.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // With points [a, b], this draws the header followed by "· a" and "· b", with
                    // no extra spacing between points.
                    LText("要点", color = MaterialTheme.colorScheme.primary, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                    points.forEach { p ->
                        LText("· $p", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                }
                // Blank audience or conclusion hides the whole line, label included.
                if (audience.isNotBlank()) {
                    // Audience gets an 8dp gap and conclusion a 6dp gap, the same spacing as the
                    // chat summary panel.
                    Spacer(Modifier.height(8.dp))
                    LText("适合谁：$audience", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                // The conclusion is not compared with summary, so a conclusion equal to the
                // summary text appears twice.
                if (conclusion.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    LText("结论：$conclusion", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp)
                }
            }
        }
    }
}
