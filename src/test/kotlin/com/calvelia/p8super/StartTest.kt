package com.calvelia.p8super

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.calvelia.p8super.ui.ScanState
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class StartTest : AppTestSupport() {

    /** Writes [text] as a QR code PNG (white margin) and returns a file Uri to it. */
    private fun qrPng(text: String?): Uri {
        val size = 400
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val m = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        for (x in 0 until size) for (y in 0 until size) img.setRGB(x, y, if (m?.get(x, y) == true) 0 else 0xFFFFFF)
        val f = File.createTempFile("qrcode", ".png", activity.cacheDir)
        ImageIO.write(img, "png", f)
        return Uri.fromFile(f)
    }

    /** Taps the picker button and hands [uri] back as the picker's result. */
    private fun pickImage(uri: Uri) {
        Ui.tap("从相册选择二维码图片")
        val sa = shadowOf(activity)
        val req = sa.nextStartedActivityForResult
        assertTrue(req.intent.action == Intent.ACTION_GET_CONTENT)
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun startShowsLoginScreenAndBackAsksBeforeExit() {
        Ui.waitText("扫码登录")
        val t = Ui.texts()
        assertTrue(t.toString(), "从相册选择二维码图片" in t && "粘贴邀请码或链接" in t)
        assertFalse("好友与消息" in t)
        activity.onBackPressedDispatcher.onBackPressed()
        Ui.waitText("再按一次退出")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pastedLoginLinkLogsInAndShowsBottomBar() {
        login("alice")
        Ui.waitText("我的")
        assertTrue(Ui.texts().containsAll(listOf("社区", "房间", "好友与消息")))
    }

    @Test
    fun pickedQrImageLogsIn() {
        pickImage(qrPng(srv.loginLink("alice")))
        Ui.waitText("好友与消息")
    }

    @Test
    fun wrongCodeNoQrAndNoCameraShowErrors() {
        // No camera on this device: the scan shows its error instead of a preview.
        Ui.tap("扫码登录")
        Ui.waitText("未检测到相机")
        // An image without a QR code.
        pickImage(qrPng(null))
        Ui.waitText("这张图里没有识别到二维码")
        // A code the server does not know: the dialog stays and shows the login error.
        Ui.tap("粘贴邀请码或链接")
        Ui.type("p8s2c_notavalidtoken0000")
        Ui.tap("加入")
        assertTrue(Ui.waitUntil { vm.scanState.value is ScanState.Error })
        Ui.waitText((vm.scanState.value as ScanState.Error).message)
        assertTrue(Ui.texts().contains("邀请码登录") && !vm.loggedIn.value)
    }
}
