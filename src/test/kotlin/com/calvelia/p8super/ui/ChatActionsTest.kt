package com.calvelia.p8super.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import com.calvelia.p8super.util.VoiceMessageRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Instant

/** Message actions and image preview in the chat (issue 8). */
class ChatActionsTest : ChatAppTest() {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** Long-presses the bubble that shows [text]. */
    private fun longPress(text: String) {
        val n = Ui.nodes().map { it.second }.first { node ->
            node.config.getOrNull(SemanticsActions.OnLongClick) != null && node.all().any { Ui.textOf(it) == text }
        }
        n.config[SemanticsActions.OnLongClick].action!!.invoke()
        Ui.idle()
    }

    @Test
    fun longPressRepliesCopiesForwardsAndRevokesInsideTheWindow() {
        login("alice")
        openGroup()
        val bobs = store { room(11).msgs.last { it.senderId == 2 && it.senderKind == "human" } }
        longPress(bobs.body)
        Ui.tap("复制文字")
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(bobs.body, cm.primaryClip!!.getItemAt(0).text.toString())
        longPress(bobs.body)
        Ui.tap("回复")
        Ui.waitText("回复 ")
        Ui.type("收到")
        tapDesc("发送")
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body == "收到" && it.replyToId == bobs.id } } })
        longPress(bobs.body)
        Ui.tap("转发到其他会话")
        Ui.waitText("转发到")
        Ui.tap("Bob")
        assertTrue(Ui.waitUntil { store { room(10).msgs.any { bobs.body in it.body || it.forwardedFrom != null } } })
        // Bob's message offers no revoke; my fresh one does.
        longPress(bobs.body)
        assertFalse("撤回" in Ui.texts())
        longPress("收到")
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
        tapDesc(name)
        Ui.waitText("保存到相册")
        Ui.tap("保存到相册")
        assertTrue(Ui.waitUntil { Ui.texts().any { it == "已保存到相册" || it.startsWith("保存失败") } })
    }
}
