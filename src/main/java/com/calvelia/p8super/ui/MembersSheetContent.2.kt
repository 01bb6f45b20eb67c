package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.i18n.LText

/** Content of the members bottom sheet: the member list mode and the invite-friends mode. */
private class MembersSheetContent(
    private val hasOwner: Boolean,
    private val selfMember: MemberOut?,
    private val memberListState: LazyListState,
    private val entries: List<MemberEntry>,
    private val mentions: List<Int>,
    private val onToggleMention: (Int) -> Unit,
    private val canManageRoles: Boolean,
    private val onSetMemberAdmin: (MemberOut, Boolean) -> Unit,
    private val canInviteFriends: Boolean,
    private val selfIsOwner: Boolean,
    private val friends: List<FriendOut>,
    private val memberAccountIds: Set<Int>,
    private val mode: MutableState<MemberSheetMode>,
    private val claimConfirm: MutableState<Boolean>,
    private val humanMemberCount: Int,
    private val query: MutableState<String>,
    private val canAddMyAi: Boolean,
    private val onAddAi: () -> Unit,
    private val inviteQuery: MutableState<String>,
    private val picked: MutableState<Set<Int>>,
    private val transferTarget: MutableState<Int?>,
    private val transferOpen: MutableState<Boolean>,
    private val relinquishConfirm: MutableState<Boolean>,
    private val onInviteFriends: (List<Int>) -> Unit,
) {
    @Composable
    fun Content() {
        // Caps the sheet at 75% of the available height. imePadding keeps the search fields and
        // footers above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .imePadding(),
        ) {
            when (mode.value) {
                MemberSheetMode.MEMBERS -> {
                    if (!hasOwner) {
                        // Group without owner: the banner's claim action opens the claim confirmation.
                        val selfIsHuman = selfMember != null && !selfMember.isAi()
                        NoOwnerBanner(selfIsHuman) { claimConfirm.value = true }
                    }
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        // Header and search stay fixed; only the member rows scroll.
                        // Header: "Group members · N humans" — counts human members only.
                        LText(
                            "群成员 · $humanMemberCount 人",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
                        )
                        // Member search field
                        OutlinedTextField(
                            value = query.value, onValueChange = { query.value = it },
                            placeholder = { LText("搜索名字或邮箱") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            shape = RoundedCornerShape(10.dp),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    // weight(1f) gives the list the space left after the header and footers, so
                    // the footer buttons stay visible and only the rows scroll.
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = memberListState) {
                        if (entries.isEmpty()) item { MembersEmptyPlaceholder(query) }
                        else items(
                            entries.size,
                            key = { i -> when (val e = entries[i]) {
                                is MemberEntry.Header -> "h" + e.title
                                is MemberEntry.Item -> memberKey(e.member)
                            } },
                        ) { i -> MemberRow(i, entries, onToggleMention, canManageRoles, onSetMemberAdmin, mentions) }
                    }
                    // Footer: invite friend + optionally add your own AI
                    if (canInviteFriends) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TextButton({
                                // Entering invite mode resets the search and the selection. The
                                // back button leaves them as they are, so this reset is what
                                // clears a previous session.
                                inviteQuery.value = ""; picked.value = emptySet(); mode.value = MemberSheetMode.INVITE
                            }) { LText("+ 邀请好友进群") }
                            Spacer(Modifier.weight(1f))
                            // Shown only inside the invite footer, so adding an AI also needs
                            // canInviteFriends.
                            if (canAddMyAi) TextButton(onAddAi) { LText("+ 加我的 AI") }
                        }
                    }
                    // Owner-only footer: transfer ownership / relinquish (confirmed in the modals).
                    if (selfIsOwner) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Clear any earlier target so the transfer dialog opens with nobody
                            // chosen.
                            TextButton({ transferTarget.value = null; transferOpen.value = true }) { LText("转让群主") }
                            TextButton({ relinquishConfirm.value = true }) { LText("放弃群主") }
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
                MemberSheetMode.INVITE -> {
                    // Invite-page header: back (left) · title + subtitle (includes counter) · empty right slot
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Going back keeps the current picks; only the invite button above resets
                        // them.
                        IconButton({ mode.value = MemberSheetMode.MEMBERS }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                        Column(Modifier.weight(1f)) {
                            LText("邀请好友进群", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            LText(
                                "已在群里的好友不显示 · 已选 ${picked.value.size} 人",
                                fontSize = 10.5.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The invite page has no right-side actions
                    }
                    OutlinedTextField(
                        value = inviteQuery.value, onValueChange = { inviteQuery.value = it },
                        placeholder = { LText("搜索名字或邮箱") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        shape = RoundedCornerShape(10.dp),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Exclude AI friends and accounts already in the group, then filter by the query
                    val inviteFiltered = remember(friends, memberAccountIds, inviteQuery.value) {
                        val q = inviteQuery.value.trim()
                        friends
                            .filter { it.kind != "ai" && it.accountId !in memberAccountIds }
                            .filter { f ->
                                q.isEmpty() ||
                                    f.displayLabel.contains(q, ignoreCase = true) ||
                                    f.email.contains(q, ignoreCase = true)
                            }
                            .sortedBy { it.displayLabel.lowercase() }
                    }
                    // Takes the remaining height like the member list, so the confirm bar stays
                    // pinned under the friend list.
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        when {
                            // An empty friend list and an empty filtered result get different
                            // placeholders. The filtered result can be empty with no query at all,
                            // when every friend is an AI or is already in the group.
                            friends.isEmpty() -> item { NoFriendsPlaceholder() }
                            inviteFiltered.isEmpty() -> item { NoFriendsPlaceholder(inviteQuery) }
                            else -> items(
                                inviteFiltered.size,
                                key = { i -> inviteFiltered[i].accountId },
                            ) { i ->
                                val f = inviteFiltered[i]; val sel = f.accountId in picked.value
                                Row(
                                    Modifier.fillMaxWidth()
                                        .clickable {
                                            // The row toggles using the selected state read when
                                            // the row was composed. The checkbox below sets the
                                            // state from the value it reports. Both add or remove
                                            // the same account id.
                                            picked.value = if (sel) picked.value - f.accountId
                                                           else picked.value + f.accountId
                                        }
                                        .padding(horizontal = 16.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    val title = f.displayLabel
                                    // Avatar seed and initials are derived from the display label,
                                    // not the account id.
                                    P8Avatar(seedFor(title), initials(title), size = 32.dp, shape = CircleShape)
                                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                        LText(title, fontWeight = FontWeight.SemiBold,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // A blank email adds no second line, so the row shows the
                                        // label alone.
                                        if (f.email.isNotBlank())
                                            LText(f.email, style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    Checkbox(
                                        checked = sel,
                                        onCheckedChange = { on ->
                                            picked.value = if (on) picked.value + f.accountId
                                                           else picked.value - f.accountId
                                        },
                                    )
                                }
                            }
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spacer(Modifier.weight(1f))
                        // Copy the selection before clearing it so the callback still gets the
                        // picked ids. The selection is cleared and the sheet returns to the member
                        // list before the callback runs, so a later invite session starts empty.
                        TextButton(
                            onClick = {
                                val ids = picked.value.toList()
                                picked.value = emptySet()
                                mode.value = MemberSheetMode.MEMBERS
                                onInviteFriends(ids)
                            },
                            enabled = picked.value.isNotEmpty(),
                        ) {
                            val n = picked.value.size
                            // For example, with 3 friends picked the button reads "确定 (3)". With
                            // none picked it shows the bare label and is disabled.
                            LText(if (n > 0) "确定 ($n)" else "确定")
                        }
                    }
                }
            }
        }
    }
}
