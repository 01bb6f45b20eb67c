/*
 * Shows the localized press-again-to-exit snackbar, suspending until it is dismissed.
 */
package com.calvelia.p8super

import androidx.compose.material3.SnackbarHostState
import com.calvelia.p8super.i18n.L10n

internal suspend fun showExitHint(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(L10n.t("再按一次退出"))
}
