/*
 * Draws one members-sheet list entry by index as either a group header or a member row. The
 * mention flag is worked out per row, and the toggle and admin callbacks go to MemberListRow
 * unchanged.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.calvelia.p8super.data.MemberOut

/** One row from `items { entry -> when (entry) { ... } }` in `MembersSheet`. */
internal class MembersSheetEntryRow(
    private val items: List<MemberEntry>,
    private val onToggleMention: (Int) -> Unit,
    private val canManageRoles: Boolean,
    private val onSetMemberAdmin: (MemberOut, Boolean) -> Unit,
    private val mentions: List<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            when (val e = items[index]) {
                is MemberEntry.Header -> GroupHeader(e.title)
                is MemberEntry.Item -> {
                    val m = e.member
                    // A member is marked as mentioned only when it has an aiRoleId and that id is
                    // in mentions, so a null aiRoleId always shows as not mentioned.
                    MemberListRow(
                        m, m.aiRoleId != null && mentions.contains(m.aiRoleId),
                        onToggleMention, canManageRoles, onSetMemberAdmin,
                    )
                }
            }
        }
    }
}
