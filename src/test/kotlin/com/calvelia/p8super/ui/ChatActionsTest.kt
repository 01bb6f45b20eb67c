package com.calvelia.p8super.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.p8super.Ui
import com.calvelia.p8super.util.VoiceMessageRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Instant

/** Attachments, voice messages, message actions, announcement and room AI in the chat. */
class ChatActionsTest : ChatAppTest() {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Answers the activity-result request the last tap started with [data]. */
    private fun answerPicker(data: Intent) {
        val sa = shadowOf(activity)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        Ui.idle()
    }

    /**
     * Picks [item] from the attach menu. A Compose popup polls its window position every frame, and an
     * unpaused Robolectric choreographer runs each new frame at once, so idle() would never end while the
     * menu is up; paused, frames follow the fake clock (Robolectric resets this after the test).
     */
    private fun attach(item: String) {
        ShadowChoreographer.setPaused(true)
        Ui.tapDesc("附件")
        Ui.waitText(item)
        Ui.tap(item)
    }

    @Test
    fun imageIsPickedRemovedAndSentAndOversizedFileIsRefused() {
        val png = File(ctx.cacheDir, "pic.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        login("alice")
        openGroup()
        attach("选图片")
        answerPicker(Intent().setData(Uri.fromFile(png)))
        assertTrue(Ui.waitUntil { vm.pendingAttachment.value != null })
        Ui.tapDesc("移除附件")
        assertTrue(Ui.waitUntil { vm.pendingAttachment.value == null })
        attach("选图片")
        answerPicker(Intent().setData(Uri.fromFile(png)))
        Ui.type("看这张")
        Ui.tapDesc("发送")
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body == "看这张" && it.media != null } } })
        // Sent, the image leaves the bar (until then "移除附件" is the first icon matching "附件").
        assertTrue(Ui.waitUntil { Ui.texts().none { it.startsWith("🖼") } })
        // A file over 10 MB stays queued with an error and never reaches the server.
        val big = File(ctx.cacheDir, "big.bin").apply { writeBytes(ByteArray(10 * 1024 * 1024 + 1)) }
        attach("选文件")
        answerPicker(Intent().setData(Uri.fromFile(big)))
        assertTrue(Ui.waitUntil { vm.pendingFiles.value.size == 1 })
        Ui.tapDesc("发送")
        assertTrue(Ui.waitUntil { vm.chatError.value?.contains("超过 10MB") == true })
        assertEquals(1, vm.pendingFiles.value.size)
        Ui.tapDesc("移除文件")
        assertTrue(Ui.waitUntil { vm.pendingFiles.value.isEmpty() })
    }

    @Test
    fun voiceRecorderOpensAndVoiceMessagePlays() {
        // Stop without start gives no file; the microphone itself is beyond Robolectric.
        assertNull(VoiceMessageRecorder(ctx).stop())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        login("alice")
        openGroup()
        attach("语音消息")
        Ui.waitText("按住说话")
        Ui.tap("取消")
        assertTrue(Ui.waitUntil { "按住说话" !in Ui.texts() })
        // A recorded file goes up as a voice message and plays from its bubble.
        val f = File(ctx.cacheDir, "v.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        vm.sendVoiceMessage(f, 3)
        assertTrue(Ui.waitUntil { vm.messages.value.any { it.media?.isVoice == true } })
        val url = vm.messages.value.last { it.media?.isVoice == true }.media!!.url
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(3000, 0))
        Ui.waitText("0:03")
        Ui.tap("▶")
        Ui.waitText("⏸")
        assertFalse(f.exists())
    }

    @Test
    fun announcementIsEditedSavedClearedAndFollowsEvents() {
        login("alice")
        openGroup()
        Ui.tap("编辑")
        Ui.type("周六早上七点出发")
        Ui.tap("预览")
        Ui.waitText("关闭预览")
        Ui.tap("保存")
        assertTrue(Ui.waitUntil { store { room(11).announcement } == "周六早上七点出发" })
        // Expanded, it is Markdown in a TextView (no semantics); folded, a plain line.
        Ui.tap("收起")
        Ui.waitText("周六早上七点出发")
        store { room(11).let { r -> r.announcement = "改到八点"; pushAll(r, stub.obj("type" to "group_announcement", "room_id" to 11, "announcement" to "改到八点")) } }
        assertTrue(Ui.waitUntil { "改到八点" in Ui.texts() })
        Ui.tap("编辑")
        Ui.tap("清空公告")
        assertTrue(Ui.waitUntil { store { room(11).announcement } == null })
    }

    @Test
    fun roomAiSummarizesAnswersAndMyAiReplyIsShared() {
        login("alice")
        openGroup()
        Ui.tap("总结")
        Ui.waitText("基于 ")
        Ui.tap("关闭")
        assertTrue(Ui.waitUntil { vm.roomSummary.value == null })
        Ui.tap("问 AI")
        Ui.type("什么时候出发", 0)
        Ui.tap("提问")
        assertTrue(Ui.waitUntil { vm.roomAsk.value != null })
        Ui.waitText("重试")
        // My AI's reply in the group can be shared into it.
        store { room(11).let { r -> addMsg(r, "ai", 502, "徒步向导·助理", "text", "建议七点集合").also { pushMessage(r, it) } } }
        Ui.waitText("分享") // the bubble's own text is Markdown in a TextView
        Ui.tap("分享")
        Ui.waitText("分享到会话")
        Ui.tap("分享")
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body.startsWith("🤖 分享自") && "建议七点集合" in it.body } } })
    }

    @Test
    fun longPressRepliesCopiesForwardsAndRevokesInsideTheWindow() {
        login("alice")
        openGroup()
        val bobs = store { room(11).msgs.last { it.senderId == 2 && it.senderKind == "human" } }
        Ui.longPress(bobs.body)
        Ui.tap("复制文字")
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(bobs.body, cm.primaryClip!!.getItemAt(0).text.toString())
        Ui.longPress(bobs.body)
        Ui.tap("回复")
        Ui.waitText("回复 ")
        Ui.type("收到")
        Ui.tapDesc("发送")
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body == "收到" && it.replyToId == bobs.id } } })
        Ui.longPress(bobs.body)
        Ui.tap("转发到其他会话")
        Ui.waitText("转发到")
        Ui.tap("Bob")
        assertTrue(Ui.waitUntil { store { room(10).msgs.any { bobs.body in it.body || it.forwardedFrom != null } } })
        // Bob's message offers no revoke; my fresh one does.
        Ui.longPress(bobs.body)
        assertFalse("撤回" in Ui.texts())
        Ui.longPress("收到")
        Ui.tap("撤回")
        assertTrue(Ui.waitUntil { store { room(11).msgs.first { it.body == "收到" }.revokedAt != null } })
        Ui.waitText("消息已撤回")
        // Past the 2-minute window the view model refuses, whatever the UI shows.
        val old = store { room(11).let { r -> addMsg(r, "human", 1, "Alice", "text", "老消息").also { pushMessage(r, it) } } }
        assertTrue(Ui.waitUntil { vm.messages.value.any { it.id == old.id } })
        vm.revokeMessage(vm.messages.value.first { it.id == old.id }.copy(createdAt = Instant.now().minusSeconds(300).toString()))
        Ui.settle()
        assertNull(store { msgs[old.id]!!.revokedAt })
        // A revoke pushed by the server updates the list.
        store { old.revokedAt = stub.iso(); pushAll(room(11), stub.obj("type" to "message_revoked", "room_id" to 11, "message_id" to old.id)) }
        assertTrue(Ui.waitUntil { vm.messages.value.first { it.id == old.id }.revoked })
    }

    @Test
    fun imageMessageOpensPreviewWithSave() {
        val png = File(ctx.cacheDir, "p.png").apply {
            outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        login("alice")
        openGroup()
        vm.attachMedia(Uri.fromFile(png), true)
        vm.sendPendingAttachment("")
        assertTrue(Ui.waitUntil { vm.messages.value.any { it.media?.isImage == true } })
        val name = vm.messages.value.last { it.media?.isImage == true }.media!!.name
        Ui.settle()
        Ui.tapDesc(name)
        Ui.waitText("保存到相册")
        Ui.tap("保存到相册")
        assertTrue(Ui.waitUntil { Ui.texts().any { it == "已保存到相册" || it.startsWith("保存失败") } })
    }
}
