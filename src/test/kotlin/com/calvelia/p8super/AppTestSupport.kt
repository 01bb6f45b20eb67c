package com.calvelia.p8super

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.i18n.AppLanguage
import com.calvelia.p8super.i18n.L10n
import com.calvelia.p8super.ui.AppViewModel
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/** Drives the app's windows under Robolectric: waits, reads on-screen text, taps, types. */
object Ui {
    /**
     * Call before an activity is built: animator duration scale 0, so Compose's infinite
     * animations (Orbit8Mark, progress spinners) wait instead of asking for frame after frame,
     * which would keep a looper idle() from ever ending.
     */
    fun stillAnimations() {
        val cr = RuntimeEnvironment.getApplication().contentResolver
        Settings.Global.putFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /**
     * Runs due main-looper work, moves the fake clock one frame on, then lays the compose roots
     * out: Robolectric never draws, and Compose places new content (lazy rows) in layout.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        layout()
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun layout() = runCatching { nodes().map { it.first }.distinct().forEach { it.measureAndLayoutForTest() } }

    /** Idles the looper (network replies land from IO threads) until [cond] holds or time is up. */
    fun waitUntil(timeoutMs: Long = 8000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Waits until some on-screen text contains [text]; fails with the screen's texts otherwise. */
    fun waitText(text: String, timeoutMs: Long = 8000) {
        if (!waitUntil(timeoutMs) { texts().any { text in it } }) fail("\"$text\" not shown; screen: ${texts()}")
    }

    /** Waits up to [ms] of real time (idling meanwhile), e.g. to let a screen settle. */
    fun settle(ms: Long = 300) { waitUntil(ms) { false } }

    /** Root views of all windows (activity, dialogs, popups), bottom to top. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val cls = Class.forName("android.view.WindowManagerGlobal")
        val wmg = cls.getMethod("getInstance").invoke(null)
        val f = cls.getDeclaredField("mViews").apply { isAccessible = true }
        return (f.get(wmg) as List<View>).toList()
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** [n] and every node below it. */
    fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flatten(it) }

    /** Every semantics node of every window, top window first, with its compose root. */
    fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> = windows().reversed().flatMap { w ->
        composeRoots(w).flatMap { r -> flatten(r.semanticsOwner.unmergedRootSemanticsNode).map { r to it } }
    }

    fun textOf(n: SemanticsNode): String? =
        n.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** All texts on screen (top window first). */
    fun texts(): List<String> = nodes().mapNotNull { textOf(it.second) }

    /** Taps the centre of the node showing [text] (exact match first, then containing). */
    fun tap(text: String) = tapNode { all ->
        all.firstOrNull { textOf(it.second) == text } ?: all.firstOrNull { textOf(it.second)?.contains(text) == true }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")
    }

    /** Taps the node [pick] chooses from all nodes (after a layout pass). */
    fun tapNode(pick: (List<Pair<ViewRootForTest, SemanticsNode>>) -> Pair<ViewRootForTest, SemanticsNode>) {
        layout()
        val (root, node) = pick(nodes())
        val c = node.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, action, c.x, c.y, 0)
            root.view.rootView.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }

    /** Taps the [n]-th node whose content description contains [desc] (icons). */
    fun tapDesc(desc: String, n: Int = 0) = tapNode { all ->
        all.filter { it.second.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> desc in d } == true }[n]
    }

    /** Taps the last node showing exactly [text]: the bottom bar's item, or the top-most page's. */
    fun tapLast(text: String) = tapNode { all -> all.last { textOf(it.second) == text } }

    /** Long-presses the node holding [text] through its long-click action (a row or a bubble). */
    fun longPress(text: String) {
        layout()
        val n = nodes().map { it.second }.first { node ->
            node.config.getOrNull(SemanticsActions.OnLongClick) != null && flatten(node).any { textOf(it) == text }
        }
        n.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the [index]-th text field of the top window that has fields. */
    fun type(value: String, index: Int = 0) {
        layout()
        val fields = nodes().filter { it.second.config.getOrNull(SemanticsActions.SetText) != null }
        val top = fields.firstOrNull()?.first ?: throw AssertionError("no text field on screen: ${texts()}")
        val f = fields.filter { it.first === top }.getOrNull(index)?.second ?: throw AssertionError("no field $index")
        f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Draws the activity's window into a PNG at [file]. */
    fun screenshot(activity: MainActivity, file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Logs in by pasting [link] into the log-in screen's code dialog; waits for the bottom bar. */
    fun loginWithLink(link: String) {
        tap(L10n.t("粘贴邀请码或链接"))
        waitText(L10n.t("邀请码登录"))
        type(link)
        tap(L10n.t("加入"))
        waitText(L10n.t("好友与消息"))
    }
}

/**
 * Base for app tests: each test gets a fresh stand-in server (p8super.base points at it), the UI in
 * Simplified Chinese (the literals of the code) and a started MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
abstract class AppTestSupport {
    @get:Rule val freshUi = FreshUiDispatcher()
    protected lateinit var srv: StubServer
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

    @Before
    fun startApp() {
        srv = StubServer().apply { start(0) }
        System.setProperty("p8super.base", srv.baseUrl)
        L10n.setLanguage(RuntimeEnvironment.getApplication(), AppLanguage.ZH_HANS)
        Ui.stillAnimations()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.idle()
    }

    @After
    fun stopApp() {
        runCatching { controller.pause().stop().destroy() }
        // Runs Compose's pending frame work: Robolectric drops queued callbacks between tests, and
        // Compose's UI dispatcher (static) would then wait for them forever in the next test.
        Ui.waitUntil(2000) { shadowOf(Looper.getMainLooper()).isIdle }
        srv.shutdown()
        System.clearProperty("p8super.base")
    }

    /** Runs [block] on the stand-in's state under its lock. */
    protected fun <T> store(block: stub.Store.() -> T): T = synchronized(srv.store) { srv.store.block() }

    /** A session token of the seeded account [uid], for acting as that user on the stand-in. */
    protected fun tokenOf(uid: String): String = runBlocking {
        (P8SuperApi.login(srv.mintLoginToken(uid), "test-$uid", null) as ApiResult.Ok).value.token
    }

    /** Logs in as the seeded account [uid] with a fresh login link from the stand-in. */
    protected fun login(uid: String = "alice") = Ui.loginWithLink(srv.loginLink(uid))
}

/**
 * Compose's main-thread dispatcher is process-wide; when Robolectric clears the looper and the
 * Choreographer between tests, its "already scheduled" flags stay set and it never posts again.
 * This rule clears them before each test (before the activity is built).
 */
class FreshUiDispatcher : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val cls = Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher")
            val main = cls.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
            if (main.isInitialized()) {
                val d = (main.value as CoroutineContext)[ContinuationInterceptor]
                for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                    cls.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
                }
            }
            base.evaluate()
        }
    }
}
