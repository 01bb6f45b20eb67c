/*
 * Renders one row of a post list inside a lazy list: an optional status badge, the title, then a
 * date line with interaction counts, and a divider below. The class holds the whole post list and
 * an open callback. invoke looks up the post by index, so the list must cover every index it is
 * called with. A tap anywhere on the column passes that post to onOpen.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.i18n.LText

// 帖子列表项：状态标记、标题、日期和互动计数，下方一条分隔线
class PostListItemContent(
    private val items: List<PostBriefOut>,
    private val onOpen: (PostBriefOut) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Only the column is clickable, so the divider below lies outside the tap area.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = { onOpen(p) })
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Review status outranks pinning, so at most one badge shows. A pinned post that is
            // pending or rejected gets only its review badge, and an empty string means no badge.
            val badge = when {
                p.reviewStatus == "pending"  -> "\u23F3 审核中"
                p.reviewStatus == "rejected" -> "\u2715 未通过"
                p.pinned -> "\uD83D\uDCCC 置顶"
                else -> ""
            }
            if (badge.isNotEmpty()) {
                LText(badge, color = if (p.reviewStatus == "rejected") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontSize = 9.5.sp)
            }
            Text(p.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                LText(fmtDate(p.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 11.sp)
                // The weighted spacer takes the free width and pushes the counts to the right
                // edge.
                Spacer(Modifier.weight(1f))
                val actions = mutableListOf<String>()
                // A liked post shows its count even at zero: liked with likeCount 0 gives the
                // filled symbol and "0", while unliked with 0 is left out. Comments appear only
                // when above zero.
                if (p.likeCount > 0 || p.liked) actions += (if (p.liked) "\u2665 " else "\u2661 ") + p.likeCount
                if (p.commentCount > 0) actions += "\uD83D\uDCAC " + p.commentCount
                if (p.favoriteCount > 0 || p.favorited) actions += (if (p.favorited) "\u2605 " else "\u2606 ") + p.favoriteCount
                // When no segment applies the count text is omitted; otherwise segments are joined
                // with three spaces.
                if (actions.isNotEmpty()) {
                    LText(actions.joinToString("   "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                        fontSize = 10.5.sp)
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
    }
}
