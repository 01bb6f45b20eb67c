package com.calvelia.p8super

import com.calvelia.p8super.i18n.AppLanguage
import com.calvelia.p8super.i18n.L10n
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host (Robolectric) against a running server, not a test (surefire runs it
 * only when asked: `mvn -B test -Dtest=RunApp -Dp8super.base=http://127.0.0.1:8088`).
 * Optional: -Dp8super.login=<login link> logs in first; -Dp8super.lang=en|zh-Hant|zh-Hans;
 * -Dp8super.shot=<png> (default target/p8super-screen.png). Prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        val base = System.getProperty("p8super.base") ?: System.getenv("P8SUPER_BASE")
        if (base != null) System.setProperty("p8super.base", base)
        println("p8super.base = ${System.getProperty("p8super.base") ?: "(default)"}")
        AppLanguage.fromTag(System.getProperty("p8super.lang"))?.let { L10n.setLanguage(RuntimeEnvironment.getApplication(), it) }
        Ui.stillAnimations()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.settle(1000)
        System.getProperty("p8super.login")?.takeIf { it.isNotBlank() }?.let { Ui.loginWithLink(it) }
        // Lets the first loads come in.
        Ui.settle(3000)
        println("---- on screen ----")
        Ui.texts().forEach { println(it) }
        val shot = File(System.getProperty("p8super.shot") ?: "target/p8super-screen.png")
        Ui.screenshot(controller.get(), shot)
        println("---- screenshot: ${shot.absolutePath}")
        controller.pause().stop().destroy()
    }
}
