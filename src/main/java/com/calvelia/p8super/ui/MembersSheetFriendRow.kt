/*
 * Draws one friend in the members sheet's picker list as a full-width checkbox row. Selection
 * lives in the shared picked set and is keyed by accountId. The row reads that set to set the
 * checkbox. It passes the set, the current selection and the friend to memberPickAction, which
 * supplies the click handler.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.i18n.LText

/** One selectable friend row in the members sheet's picker list. */
internal class MembersSheetFriendRow(
    private val items: List<FriendOut>,
    private val picked: MutableState<Set<Int>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            val f = items[index]
            // Selection is matched by accountId, so two entries with the same accountId show the
            // same checked state.
            val sel = membersSheetPicked(picked).contains(f.accountId)
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .clickable(onClick = memberPickAction(sel, f, picked))
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onCheckedChange null the checkbox only displays state, and the row's
                // clickable modifier is the single click target.
                Checkbox(checked = sel, onCheckedChange = null)
                Spacer(Modifier.width(8.dp))
                // The weight lets the text take the width left after the checkbox and spacer, so
                // long text ellipsizes.
                Column(Modifier.weight(1f)) {
                    LText(
                        f.displayLabel, color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    // The email line appears only when the email has non-whitespace text.
                    if (f.email.isNotBlank()) LText(
                        f.email, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
        }
    }
}
