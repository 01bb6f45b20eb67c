/*
 * Builds the log-in screen, which takes a login token from one of three sources: a live camera QR
 * scan, a QR picture picked from the gallery, or a code pasted into a dialog. Each source first
 * resets the view model's scan state, then passes the token to scanLogin or decodeImage. One
 * status line below the buttons reports progress or errors from the local cameraError and the
 * imageScan and scanState flows. QrCameraScanner binds a CameraX preview and analysis to the
 * lifecycle and posts decoded text back on the main thread.
 */
package com.calvelia.p8super

import android.Manifest
import android.content.pm.PackageManager
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calvelia.p8super.i18n.LText
import com.calvelia.p8super.ui.AppViewModel
import com.calvelia.p8super.ui.ImageScanState
import com.calvelia.p8super.ui.InviteCodeDialog
import com.calvelia.p8super.ui.Orbit8Mark
import com.calvelia.p8super.ui.QrAnalyzer
import com.calvelia.p8super.ui.ScanState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

// —— 登录页：扫码 / 相册图片 / 粘贴邀请码 三种方式 ——
@Composable
internal fun LoginScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val scanState by vm.scanState.collectAsState()
    val imageScan by vm.imageScan.collectAsState()
    // codeOpen, scanning and cameraError are remembered, so they survive recomposition but start
    // fresh whenever the screen re-enters composition.
    var codeOpen by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }

    // 相册选图 -> 解码二维码 -> 登录
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { cameraError = null; vm.resetScan(); vm.decodeImage(ctx, uri) }
    }
    // The camera opens only when the device has one and the permission is granted.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) scanning = true else cameraError = "没有相机权限，请改用图片或邀请码登录"
    }
    // The checks run in order. A missing camera is reported before permission is looked at, so a
    // device without a camera never sees the permission prompt. If permission is already granted
    // the scanner opens at once; otherwise the outcome arrives through askCamera.
    val startScan = {
        cameraError = null; vm.resetScan()
        when {
            // A camera of any facing passes this check. If binding the back camera then fails, the
            // message comes from QrCameraScanner's onError instead.
            !ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                cameraError = "未检测到相机，请改用图片或邀请码登录"
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ->
                scanning = true
            else -> askCamera.launch(Manifest.permission.CAMERA)
        }
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Orbit8Mark(Modifier.size(96.dp), false)
        Spacer(Modifier.height(12.dp))
        LText("P8Super", color = MaterialTheme.colorScheme.primary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        LText("人与 AI 的公共空间", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(28.dp))
        // onDecoded sets scanning to false before logging in. That takes QrCameraScanner out of
        // composition, and its DisposableEffect unbinds the camera.
        if (scanning) {
            QrCameraScanner(
                onDecoded = { raw -> scanning = false; vm.scanLogin(ctx, raw) },
                onError = { scanning = false; cameraError = it },
                modifier = Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)),
            )
            LText("将电脑上的登录二维码对准取景框", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // Cancel only hides the scanner. The scan state was already reset when startScan ran.
            TextButton(onClick = { scanning = false }) { LText("取消") }
        } else {
            Button(onClick = startScan, modifier = Modifier.fillMaxWidth()) { LText("扫码登录") }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = { pickImage.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                LText("从相册选择二维码图片")
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = { codeOpen = true }, modifier = Modifier.fillMaxWidth()) {
                LText("粘贴邀请码或链接")
            }
        }
        Spacer(Modifier.height(16.dp))
        // 状态与错误：相机、图片识别、登录请求
        val status = when {
            cameraError != null -> cameraError
            // The explicit casts are needed because imageScan and scanState are delegated
            // properties, which Kotlin cannot smart-cast.
            imageScan is ImageScanState.Error -> (imageScan as ImageScanState.Error).message
            scanState is ScanState.Error -> (scanState as ScanState.Error).message
            imageScan is ImageScanState.Working -> "正在识别图片…"
            scanState is ScanState.Working -> "登录中…"
            else -> null
        }
        // These are the same three conditions as the first three branches above, so the text is
        // coloured as an error exactly when one of those branches chose it.
        val isError = cameraError != null || imageScan is ImageScanState.Error || scanState is ScanState.Error
        if (status != null) {
            LText(
                status, textAlign = TextAlign.Center, fontSize = 12.5.sp,
                color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // The dialog stays open until onDismiss. Each submit reports its outcome through done, so the
    // dialog can show a failure and let the user retry.
    if (codeOpen) {
        InviteCodeDialog(
            onDismiss = { codeOpen = false },
            onSubmit = { token, done ->
                scope.launch {
                    // Both states are reset before scanLogin, so the wait below watches this
                    // attempt rather than a Done or Error left by an earlier scan.
                    vm.resetImageScan(); vm.resetScan(); vm.scanLogin(ctx, token)
                    // Waits for the login to finish or fail; the dialog shows the error.
                    val s = vm.scanState.first { it is ScanState.Done || it is ScanState.Error }
                    // On success the message is an empty string; on failure it carries the
                    // ScanState.Error text.
                    done(s is ScanState.Done, (s as? ScanState.Error)?.message ?: "")
                }
            },
        )
    }
}

/**
 * Camera preview with [QrAnalyzer] on a CameraX ImageAnalysis, bound to the screen's lifecycle;
 * the first decoded text goes to [onDecoded]. A camera that fails to open goes to [onError].
 */
@Composable
internal fun QrCameraScanner(onDecoded: (String) -> Unit, onError: (String) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // preview is remembered outside the effect, so the same use case is bound to the camera and
    // handed a surface by the SurfaceView callbacks.
    val preview = remember { Preview.Builder().build() }
    // The effect is keyed on owner. A new lifecycle owner disposes the old binding and builds a
    // fresh analysis and worker thread.
    DisposableEffect(owner) {
        val main = ContextCompat.getMainExecutor(ctx)
        // Frames are decoded on this dedicated thread, off the main thread. onDispose shuts the
        // thread down.
        val worker = Executors.newSingleThreadExecutor()
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so decoding never
        // works through a backlog of old frames.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        // QrAnalyzer reports on the worker thread. main.execute moves onDecoded onto the main
        // thread, where it changes Compose state.
        analysis.setAnalyzer(worker, QrAnalyzer { text -> main.execute { onDecoded(text) } })
        val future = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor. runCatching catches any failure from get() or
        // bindToLifecycle and turns it into one fixed message for onError.
        future.addListener({
            runCatching {
                future.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.onFailure { onError("相机打开失败，请改用图片或邀请码登录") }
        }, main)
        onDispose {
            // Unbinding is attempted only when the provider has already resolved. runCatching
            // stops disposal from throwing.
            runCatching { if (future.isDone) future.get().unbind(preview, analysis) }
            worker.shutdown()
        }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        AndroidView(factory = { c ->
            SurfaceView(c).apply {
                // A SurfaceView's surface exists only between surfaceCreated and surfaceDestroyed,
                // so the preview's surface provider is set and cleared on those two callbacks.
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) {
                        preview.setSurfaceProvider(ContextCompat.getMainExecutor(c)) { req ->
                            h.setFixedSize(req.resolution.width, req.resolution.height)
                            // The result listener is empty: nothing is released when the camera
                            // stops drawing into this surface.
                            req.provideSurface(h.surface, ContextCompat.getMainExecutor(c)) {}
                        }
                    }
                    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    override fun surfaceDestroyed(h: SurfaceHolder) { preview.setSurfaceProvider(null) }
                })
            }
        }, modifier = Modifier.fillMaxSize())
    }
}
