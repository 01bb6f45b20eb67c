/*
 * Draws the AI summary panel for a chat. The caller builds an instance from current state and then
 * invokes it. invoke shows exactly one of four states: a loading spinner, error text, an empty
 * placeholder, or the summary itself. In the summary state, the title, body, points, audience and
 * conclusion come from constructor fields. summary itself supplies only the source count and
 * timestamp for the footer. All fields are plain vals, so the panel changes only when a new
 * instance is built with new values.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.i18n.LText

/**
 * Renders the summary panel from a snapshot of state; title, body, points, audience and conclusion
 * come separately from summary, and each is drawn only when it has content.
 */
internal class ChatScreenSummaryContent(
    private val summaryLoading: Boolean,
    private val summaryError: String?,
    private val summary: AiSummaryOut?,
    private val title: String,
    private val bodyText: String,
    private val points: List<String>,
    private val audience: String,
    private val conclusion: String,
) : @Composable () -> Unit {

    /**
     * Apart from the remembered scroll state, nothing here reads Compose state, so the output is
     * fixed by the constructor values.
     */
    @Composable
    override operator fun invoke() {
        // Capped at 420dp tall; longer summaries scroll inside the panel instead of growing it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Branch order sets precedence: loading hides any error or earlier summary, and an
            // error hides the summary.
            if (summaryLoading) {
                // The 18dp spinner and 10dp gap share one row, centred vertically against the
                // 12.5sp label.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(10.dp))
                    LText(
                        "AI 正在阅读群消息…",
                        fontSize = 12.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else if (summaryError != null) {
                // The error is shown as given, in the theme's error colour. Only null falls
                // through, so an empty error string still takes this branch.
                LText(
                    summaryError,
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.error
                )
            } else if (summary == null) {
                // This is reached only when not loading and no error is set. After a failed load,
                // the error is shown instead of this placeholder.
                LText(
                    "暂无总结",
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // These are blank checks, not empty checks. A title of only spaces counts as
                // missing, and its 6dp spacer is dropped with it.
                if (title.isNotBlank()) {
                    Text(
                        title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // The body goes to MarkdownDocument, while the other sections use Text or LText. A
                // blank body draws nothing and adds no spacing.
                if (bodyText.isNotBlank()) {
                    MarkdownDocument(
                        bodyText,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                // The spacer is added once before the whole list, not between points.
                if (points.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Points are neither trimmed nor filtered. A blank entry still draws a bare "·
                    // " line, with no gap between lines.
                    for (point in points) {
                        LText(
                            "· $point",
                            fontSize = 12.5.sp,
                            color = MaterialTheme.colorScheme.onSurface,
                            lineHeight = 18.sp
                        )
                    }
                }
                // Audience is preceded by an 8dp gap. When audience is blank, neither the gap nor
                // the label appears.
                if (audience.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    LText(
                        "适合谁：$audience",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Skipped when it equals the body text, so the same text is not shown twice.
                if (conclusion.isNotBlank() && conclusion != bodyText) {
                    // If body and conclusion are both "A", nothing is drawn here. If the
                    // conclusion is " A", the strings differ and it is shown with its 6dp gap.
                    Spacer(Modifier.height(6.dp))
                    LText(
                        "结论：$conclusion",
                        fontSize = 12.5.sp,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                // The footer appears only with a positive source count; a count of zero or less
                // hides the timestamp too.
                if (summary.sourceCount > 0) {
                    Spacer(Modifier.height(8.dp))
                    // If sourceCount is 12 and generatedAt is blank, the footer reads just "基于 12
                    // 条消息", with no dot and no time.
                    val sourceCount = summary.sourceCount
                    // The T is replaced before truncating, so a yyyy-MM-ddTHH:mm:ss value is cut
                    // right after the minutes; a blank value drops the separator as well.
                    val generatedAt = summary.generatedAt
                    // Timestamp shown as its first 16 characters, with "T" replaced by a space
                    LText(
                        "基于 ${sourceCount} 条消息${generatedAt.takeIf { it.isNotBlank() }?.let { " · " + it.replace("T", " ").take(16) } ?: ""}",
                        fontSize = 10.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
