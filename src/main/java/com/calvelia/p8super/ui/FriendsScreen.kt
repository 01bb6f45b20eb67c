/*
 * Draws the friends screen as one stateless Compose column: a fixed header with the friend count
 * and an add button, an optional error line, then either an empty-state hint or a scrolling list
 * of friends. All data comes in through parameters, and every user action goes back out through
 * the callbacks. The caller therefore owns the list, the error text, and what adding, opening or
 * managing a friend does. Nothing is remembered between recompositions, so passing a new list or
 * error simply redraws the screen.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.i18n.LText

/**
 * The opt-in is needed because each row uses combinedClickable for its long press, and that
 * modifier is marked ExperimentalFoundationApi.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FriendsScreen(
    friends: List<FriendOut>,
    error: String?,
    onAddFriend: () -> Unit,
    onOpenChat: (FriendOut) -> Unit,
    onRemove: (FriendOut) -> Unit,
    onManage: (FriendOut) -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .safeDrawingPadding()
    ) {
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Orbit8Mark(Modifier.size(30.dp), true)
            Spacer(Modifier.width(10.dp))
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LText("好友", color = colors.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    // The count is read straight from friends.size, so it shows 0 while the
                    // empty-state hint is displayed, and the leading spaces separate it from the
                    // title.
                    LText("  ${friends.size}", color = colors.onSurfaceVariant, fontSize = 12.5.sp)
                }
                LText("扫码互加 · 对话私密", color = colors.onSurfaceVariant, fontSize = 10.5.sp)
            }
            // The weighted spacer takes all leftover width, which pushes the add button to the
            // trailing edge of the header.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = onAddFriend,
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) { LText("加好友", fontWeight = FontWeight.SemiBold, fontSize = 12.5.sp) }
        }
        HorizontalDivider(color = colors.outline.copy(alpha = 0.2f))

        // The error shows above both the empty state and the list; only null hides it, so an empty
        // string still takes up a padded row.
        if (error != null) {
            LText(error, color = colors.error, fontSize = 12.5.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp))
        }

        if (friends.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    LText("还没有好友", color = colors.onSurfaceVariant, fontSize = 15.sp)
                    Spacer(Modifier.height(6.dp))
                    LText(
                        "点右上角「加好友」，出示你的二维码或用相机扫对方的",
                        color = colors.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 12.5.sp,
                    )
                }
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by accountId so that Compose can track each row across list
                // changes; two friends with the same accountId would make LazyColumn throw.
                items(friends, key = { it.accountId }) { f ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .combinedClickable(onLongClick = { onManage(f) }, onClick = { onOpenChat(f) })
                            .padding(horizontal = 18.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(colors.surface),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The avatar shows the first character of displayLabel, so a blank
                            // label gives an empty tile; AI friends are tinted tertiary instead of
                            // primary.
                            LText(
                                f.displayLabel.take(1),
                                color = if (f.kind == "ai") colors.tertiary else colors.primary,
                                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            LText(f.displayLabel, color = colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            LText(
                                if (f.kind == "ai") "AI 角色" else f.email.ifBlank { f.uid },
                                color = colors.onSurfaceVariant, fontSize = 11.5.sp,
                            )
                        }
                        // This link calls onOpenChat, the same as tapping anywhere on the row.
                        LText("聊天", color = colors.primary, fontSize = 12.5.sp,
                            modifier = Modifier.clickable { onOpenChat(f) })
                    }
                    // 72dp is the row's 18dp start padding plus the 42dp avatar plus the 12dp
                    // spacer, so the divider starts under the name column.
                    HorizontalDivider(color = colors.outline.copy(alpha = 0.12f),
                        modifier = Modifier.padding(start = 72.dp))
                }
            }
        }
    }
}
