package com.calvelia.p8super.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import com.calvelia.p8super.Ui
import org.junit.Assert.fail
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Ui with a layout pass after every frame: Robolectric never draws, and Compose runs relayouts
 * (lazy rows, newly shown content) from draw, so without it new content is never placed.
 */
object MUi {
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun layout() = Ui.nodes().map { it.first }.distinct().forEach { it.measureAndLayoutForTest() }
    fun idle() { Ui.idle(); layout() }

    fun waitUntil(timeoutMs: Long = 8000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    fun waitText(text: String) {
        if (!waitUntil { Ui.texts().any { text in it } }) fail("\"$text\" not shown; screen: ${Ui.texts()}")
    }

    fun settle(ms: Long = 300) { waitUntil(ms) { false } }
    fun tap(text: String) { layout(); Ui.tap(text); idle() }
    fun type(value: String, index: Int = 0) { layout(); Ui.type(value, index); idle() }

    /** Taps the node [pick] chooses from all nodes (after a layout pass). */
    fun tapNode(pick: (List<Pair<ViewRootForTest, SemanticsNode>>) -> Pair<ViewRootForTest, SemanticsNode>) {
        layout()
        val (root, node) = pick(Ui.nodes())
        val c = node.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, action, c.x, c.y, 0)
            root.view.rootView.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }

    /** Taps the last node showing exactly [text]: the bottom bar's item, or the top-most page's. */
    fun tapLast(text: String) = tapNode { all -> all.last { Ui.textOf(it.second) == text } }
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
