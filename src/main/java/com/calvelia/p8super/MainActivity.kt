/*
 * Hosts the whole Compose UI in a single activity. It owns the view model and the snackbar host
 * that MainFlow shares, and it implements press-back-twice-to-exit. Resume and pause set both the
 * global AppState foreground flag and the view model's active flag.
 */
package com.calvelia.p8super

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.lifecycleScope
import com.calvelia.p8super.ui.AppViewModel
import com.calvelia.p8super.ui.P8SuperTheme
import com.calvelia.p8super.util.AppState
import kotlinx.coroutines.launch

/** 唯一的 Activity：承载根界面 MainFlow，把前后台切换交给 AppViewModel。 */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    /**
     * The host is created with the activity rather than inside composition, so the back callback
     * and MainFlow show snackbars in the same host.
     */
    private val snackbar = SnackbarHostState()
    /** True while the exit hint is showing; a back press then finishes the activity. */
    private var exitArmed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the content, so overlays' BackHandlers (added later) take precedence.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A second press while the hint is still showing finishes the activity. The first
                // press only arms the flag.
                if (exitArmed) { finish(); return }
                exitArmed = true
                // showExitHint returns when the hint is dismissed; a later press shows it again.
                lifecycleScope.launch { showExitHint(snackbar); exitArmed = false }
            }
        })
        setContent { P8SuperTheme { MainFlow(vm, snackbar) } }
        // This runs on every onCreate, including recreation after a configuration change. The view
        // model obtained through viewModels() survives that recreation.
        vm.ensureInitialLoad()
    }

    override fun onResume() {
        super.onResume()
        AppState.inForeground = true
        vm.setActive(true)
    }

    override fun onPause() {
        super.onPause()
        AppState.inForeground = false
        vm.setActive(false)
    }
}
