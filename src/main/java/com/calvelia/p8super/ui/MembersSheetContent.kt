package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.i18n.LText

/**
 * Single-choice list of transfer candidates; the caller owns transferTarget and reads the chosen
 * accountId from it.
 */
@Composable
private fun MembersSheetContent(
    transferCandidates: List<MemberOut>,
    transferTarget: MutableState<Int?>,
) {
    Column {
        LText(
            "选择新的群主（仅群内人类成员；转让后你将变为普通成员）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp,
        )
        Spacer(Modifier.height(6.dp))
        // An empty list shows a notice instead, so nothing can be selected.
        if (transferCandidates.isEmpty()) {
            LText("群内没有其他人类成员可转让", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        } else {
            // 可滚动 LazyColumn，视口限高 240dp。
            LazyColumn(
                modifier = Modifier.heightIn(max = 240.dp),
            ) {
                // Keys must be unique: the accountId, or the display name when it is null.
                items(transferCandidates, key = { it.accountId?.toString() ?: it.displayName }) { m ->
                    val sel = transferTarget.value == m.accountId
                    // Tapping a row replaces any earlier choice, so at most one id is held.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .clickable(onClick = { transferTarget.value = m.accountId })
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // A filled dot marks the row whose accountId equals the target.
                        LText(if (sel) "●" else "○", color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Spacer(Modifier.width(8.dp))
                        // One ellipsized line keeps every row at the fixed 46dp height.
                        Text(m.displayName, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}
