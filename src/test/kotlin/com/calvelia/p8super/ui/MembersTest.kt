package com.calvelia.p8super.ui

import com.calvelia.p8super.Ui
import com.calvelia.p8super.data.MemberOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

/** Group members sheet, ownership, invitations and the chat settings sheet. */
class MembersTest : ChatAppTest() {

    /**
     * Opens the sheet from the group's member count button and waits for its header, which also
     * states 3 members.
     */
    private fun openMembers() {
        openGroup()
        Ui.tap("成员 3")
        Ui.waitText("群成员 · 3 人")
    }

    @Test
    fun membersAreListedSearchedMentionedAndMadeAdmin() {
        login("alice")
        openMembers()
        Ui.waitText("群主")
        Ui.waitText("管理员")
        Ui.type("car")
        // Typing "car" filters the list: the owner section disappears and Carol's row stays, so
        // the next admin tap hits Carol, account 3.
        assertTrue(Ui.waitUntil { "群主" !in Ui.texts() && "Carol" in Ui.texts() })
        Ui.tap("设为管理员")
        assertTrue(Ui.waitUntil { store { room(11).members[3] } == "admin" })
        // Clearing the search brings every row back, so the first "@" button found is the one
        // whose target is 502, added to the pending mentions.
        Ui.type("")
        Ui.tap("@")
        assertTrue(Ui.waitUntil { vm.mentions.value == listOf(502) })
        // A role change made elsewhere arrives as group_roles_changed and refreshes the sheet.
        store { room(11).members[3] = "member"; pushAll(room(11), stub.obj("type" to "group_roles_changed", "room_id" to 11)) }
        assertTrue(Ui.waitUntil { vm.members.value.first { it.accountId == 3 }.role == "member" })
    }

    @Test
    fun friendsAreInvitedAndMyAiIsAdded() {
        // Befriending accounts 1 and 4 makes Dave invitable, and removing 502 from the room's AIs
        // gives "add my AI" something to add back.
        store { befriend(1, 4); room(11).ais.remove(502) }
        login("alice")
        openMembers()
        Ui.tap("+ 邀请好友进群")
        Ui.waitText("已在群里的好友不显示 · 已选 0 人")
        Ui.tap("Dave")
        // The confirm button's count follows the selection; with Dave picked it reads (1).
        Ui.tap("确定 (1)")
        assertTrue(Ui.waitUntil { store { groupInvites.any { it.roomId == 11 && it.inviteeId == 4 } } })
        Ui.tap("+ 加我的 AI")
        assertTrue(Ui.waitUntil { store { 502 in room(11).ais } })
    }

    @Test
    fun ownershipIsTransferredRelinquishedAndClaimed() {
        login("alice")
        openMembers()
        // Each ownership step is a footer button and then the same label in a confirm dialog. An
        // ownerId of 0 in the store means the group has no owner.
        Ui.tap("放弃群主")
        Ui.waitText("放弃后本群暂无群主")
        Ui.tap("放弃群主")
        assertTrue(Ui.waitUntil { store { room(11).ownerId } == 0 })
        Ui.waitText("本群暂无群主")
        Ui.tap("认领群主")
        Ui.waitText("认领后由你管理")
        Ui.tap("认领群主")
        // Claiming makes account 1 the owner in the store, and the reloaded list marks the current
        // user as owner.
        assertTrue(Ui.waitUntil { store { room(11).ownerId } == 1 && vm.members.value.any { it.isMe && it.isOwner } })
        Ui.tap("转让群主")
        Ui.waitText("选择新的群主")
        Ui.tap("Carol")
        Ui.tap("Transfer")
        assertTrue(Ui.waitUntil { store { room(11).ownerId } == 3 })
        // group_owner_changed reloads the members: the owner footer goes away.
        assertTrue(Ui.waitUntil { vm.members.value.none { it.isMe && it.isOwner } && "转让群主" !in Ui.texts() })
    }

    @Test
    fun incomingInvitationIsAcceptedOrDeclined() {
        login("alice")
        Ui.waitText("好友与消息")
        // Creates a group owned by account 2 and an invitation from 2 to 1 that expires in 30 s,
        // then pushes a group_invite event to account 1 so the app shows it without polling.
        fun invite(name: String): stub.GroupInvite = store {
            val r = stub.Room(newId(), "group", name).apply { ownerId = 2; members[2] = "owner" }.also { rooms[it.id] = it }
            stub.GroupInvite(newId(), r.id, 1, 2, Instant.now().plusSeconds(30)).also {
                groupInvites += it
                hub.push(1, stub.obj("type" to "group_invite", "invitation" to inviteJson(it)))
            }
        }
        val a = invite("摄影同好")
        Ui.waitText("邀请你加入「摄影同好」")
        Ui.tap("接受")
        assertTrue(Ui.waitUntil { store { 1 in room(a.roomId).members } })
        val b = invite("夜跑")
        Ui.waitText("邀请你加入「夜跑」")
        Ui.tap("拒绝")
        assertTrue(Ui.waitUntil { store { b.state } == "rejected" && "群聊邀请" !in Ui.texts() })
    }

    @Test
    fun chatSettingsSheetOpensMembers() {
        login("alice")
        openGroup()
        // The settings button is found by its content description, not by text.
        Ui.tapDesc("设置")
        Ui.waitText("群成员（3）")
        Ui.waitText("退出群聊")
        Ui.tap("群成员（3）")
        Ui.waitText("群成员 · 3 人")
    }

    @Test
    fun entriesAreGroupedAndSortedAndTransferGoesToOtherHumans() {
        fun h(id: Int, name: String, role: String = "member", me: Boolean = false) =
            MemberOut(accountId = id, name = name, role = role, isOwner = role == "owner", isMe = me)
        fun ai(id: Int, name: String, role: String = "member") = MemberOut(memberKind = "ai", aiRoleId = id, name = name, role = role)
        // The input is deliberately unordered, mixing humans and AIs and every role.
        val members = listOf(h(3, "Zed"), ai(7, "Bot"), h(1, "Amy", "owner", me = true), h(2, "Kim", "admin"), h(4, "Ann"),
            ai(8, "Guide", "manager"), ai(9, "Alpha"))
        val titles = buildMemberEntries(members, "").map {
            when (it) { is MemberEntry.Header -> "#" + it.title; is MemberEntry.Item -> it.member.displayName }
        }
        // Sections come in a fixed order: owner, admins, members, AI managers, other AIs. Within a
        // section names are sorted, so Ann comes before Zed and Alpha before Bot, and an AI with
        // role "manager" goes under AI 管家.
        assertEquals(listOf("#群主", "Amy", "#管理员", "Kim", "#成员", "Ann", "Zed", "#AI 管家", "Guide", "#AI", "Alpha", "Bot"), titles)
        // With query "ze" only Zed's item is left; headers are dropped by filterIsInstance before
        // comparing.
        assertEquals(listOf("Zed"), buildMemberEntries(members, "ze").filterIsInstance<MemberEntry.Item>().map { it.member.name })
        // Ownership goes only to the other humans, by name.
        assertEquals(listOf("Ann", "Kim", "Zed"), transferCandidates(members).map { it.name })
    }
}
