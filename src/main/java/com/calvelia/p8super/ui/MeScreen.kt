/*
 * Builds the account page as one scrolling column, followed by two dialogs drawn after it. All
 * displayed data comes from parameters. The only local state is three remembered flags, for name
 * editing, the language menu and logout confirmation, which the rows set and the dialogs clear.
 * Actions go to the on* callbacks. Renaming goes through onSaveName, which reports back via a
 * completion callback so the dialog can either close or show an error.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.BuildConfig
import com.calvelia.p8super.data.AccountOut
import com.calvelia.p8super.data.DeviceOut
import com.calvelia.p8super.i18n.L10n
import com.calvelia.p8super.i18n.LText

/**
 * 「我的」：账号与设备、改用户名、语言、信箱 / 通知 / 收藏 / 治理 / AI 角色 / 二维码入口、
 * 应用更新与自动更新、后端版本、退出登录。
 */
@Composable
fun MeScreen(
    account: AccountOut?,
    devices: List<DeviceOut>,
    backendVersion: String?,
    autoUpdate: Boolean,
    hasUpdate: Boolean,
    mailUnread: Int,
    notifUnread: Int,
    onSaveName: (String, (Boolean, String?) -> Unit) -> Unit,
    onSelectLanguage: (String) -> Unit,
    onAutoUpdate: (Boolean) -> Unit,
    onOpenUpdate: () -> Unit,
    onOpenMailbox: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenGovernance: () -> Unit,
    onOpenAiRoles: () -> Unit,
    onOpenMyQr: () -> Unit,
    onOpenSearch: () -> Unit,
    onLogout: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // These flags are remembered at this call site, so they reset whenever MeScreen leaves and
    // re-enters composition.
    val editingName = remember { mutableStateOf(false) }
    val languageOpen = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    // Falls back from a non-blank displayName to uid, then to a dash. For example, a blank
    // displayName with uid "u1" shows "u1", and no account at all shows "—".
    val name = account?.displayName?.takeIf { it.isNotBlank() } ?: account?.uid ?: "—"

    Column(
        Modifier.fillMaxSize().background(colors.background).safeDrawingPadding().verticalScroll(rememberScrollState()),
    ) {
        // 账号卡片
        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar shows the first character of name, which is the dash when there is no
            // account.
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(colors.surface),
                contentAlignment = Alignment.Center,
            ) { LText(name.take(1), color = colors.primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the remaining width, keeping the rename button at
            // the end of the row.
            Column(Modifier.weight(1f)) {
                LText(name, color = colors.onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The uid and a non-blank email are joined with " · ". With no account the list is
                // empty, and an empty line is drawn.
                LText(
                    listOfNotNull(account?.uid?.let { "UID $it" }, account?.email?.takeIf { it.isNotBlank() }).joinToString(" · "),
                    color = colors.onSurfaceVariant, fontSize = 11.5.sp,
                )
            }
            // This only sets the flag; the dialog drawn after the column reads it.
            TextButton(onClick = { editingName.value = true }) { LText("改用户名", fontSize = 12.sp) }
        }
        HorizontalDivider(color = colors.outline.copy(alpha = 0.2f))

        MeEntry("搜索", onClick = onOpenSearch)
        MeEntry("我的二维码", onClick = onOpenMyQr)
        // Unread counts go to MeEntry's badge, which hides zero and negative values.
        MeEntry("信箱", badge = mailUnread, onClick = onOpenMailbox)
        MeEntry("通知", badge = notifUnread, onClick = onOpenNotifications)
        MeEntry("我的收藏", onClick = onOpenFavorites)
        // Without an account, detail is null, so no quota text is drawn.
        MeEntry("我的 AI 角色", detail = account?.let { "配额 ${it.aiRoleQuota}" }, onClick = onOpenAiRoles)
        MeEntry("治理中心", onClick = onOpenGovernance)
        // This row toggles an inline menu instead of navigating. LanguageMenu receives the state
        // object itself, not just its current value.
        MeEntry("语言", detail = L10n.languageLabel, onClick = { languageOpen.value = !languageOpen.value })
        if (languageOpen.value) {
            Box(Modifier.padding(start = 18.dp)) { LanguageMenu(languageOpen, onSelectLanguage) }
        }
        HorizontalDivider(color = colors.outline.copy(alpha = 0.2f))

        // 设备
        LText("登录设备 · ${devices.size}", color = colors.primary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 18.dp, top = 12.dp, bottom = 4.dp))
        // Each device row has a small dot, in primary colour when the device is online and in
        // outline colour otherwise.
        devices.forEach { d ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (d.online) colors.primary else colors.outline))
                Spacer(Modifier.width(8.dp))
                // A null or blank device name falls back to deviceId.
                LText(d.deviceName?.takeIf { it.isNotBlank() } ?: d.deviceId, modifier = Modifier.weight(1f), fontSize = 13.sp)
                if (d.isCurrent) LText("本机", color = colors.primary, fontSize = 11.sp)
            }
        }
        HorizontalDivider(color = colors.outline.copy(alpha = 0.2f), modifier = Modifier.padding(top = 8.dp))

        // 更新与版本
        MeEntry("应用更新", detail = if (hasUpdate) "有新版本" else "v${BuildConfig.VERSION_NAME}", onClick = onOpenUpdate)
        // The whole row is toggleable with switch semantics, and the Switch has no handler of its
        // own. A tap anywhere on the row, switch included, calls onAutoUpdate once.
        Row(
            Modifier.fillMaxWidth().toggleable(value = autoUpdate, role = Role.Switch, onValueChange = onAutoUpdate)
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LText("自动更新", modifier = Modifier.weight(1f), fontSize = 14.sp)
            Switch(checked = autoUpdate, onCheckedChange = null)
        }
        // ifBlank turns a blank version into null, so blank and null versions both show the dash.
        LText("后端版本 ${backendVersion?.ifBlank { null } ?: "—"}", color = colors.onSurfaceVariant, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
        Spacer(Modifier.height(8.dp))
        // This only opens the confirmation dialog; onLogout runs from the dialog's confirm button.
        TextButton(onClick = { confirmLogout.value = true }, modifier = Modifier.fillMaxWidth()) {
            LText("退出登录", color = colors.error, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
    }

    // draft, busy and err are remembered inside this branch, so closing the dialog discards them.
    // Each opening starts from the current displayName with no error.
    if (editingName.value) {
        val draft = remember { mutableStateOf(account?.displayName ?: "") }
        val busy = remember { mutableStateOf(false) }
        val err = remember { mutableStateOf<String?>(null) }
        // While a save is in progress, outside taps and back presses do not close the dialog, but
        // the cancel button still does.
        AlertDialog(
            onDismissRequest = { if (!busy.value) editingName.value = false },
            title = { LText("改用户名") },
            text = {
                Column {
                    // Typing clears any earlier error.
                    OutlinedTextField(value = draft.value, onValueChange = { draft.value = it; err.value = null },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    err.value?.let { LText(it, color = colors.error, fontSize = 11.5.sp) }
                }
            },
            confirmButton = {
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    onSaveName(draft.value) { ok, msg ->
                        busy.value = false
                        // busy is reset first so the user can retry. On success the dialog closes.
                        // On failure msg is shown, and a null msg leaves no error text.
                        if (ok) editingName.value = false else err.value = msg
                    }
                }) { LText("保存") }
            },
            dismissButton = { TextButton(onClick = { editingName.value = false }) { LText("取消") } },
        )
    }
    // Confirming clears the flag before calling onLogout.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            title = { LText("退出登录？") },
            text = { LText("退出后需要重新扫码登录。", fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = { confirmLogout.value = false; onLogout() }) { LText("退出", color = colors.error) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { LText("取消") } },
        )
    }
}

/**
 * One tappable row: a label that fills the width, then an optional badge, optional detail and a
 * chevron. A badge of 0 or less is left out together with its spacer. For example, badge 3 draws a
 * pill reading 3 in the error colour.
 */
@Composable
private fun MeEntry(label: String, detail: String? = null, badge: Int = 0, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LText(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        if (badge > 0) {
            Box(
                Modifier.clip(RoundedCornerShape(9.dp)).background(MaterialTheme.colorScheme.error)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) { LText("$badge", color = MaterialTheme.colorScheme.onError, fontSize = 10.5.sp) }
            Spacer(Modifier.width(6.dp))
        }
        detail?.let { LText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        Spacer(Modifier.width(6.dp))
        LText("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
    }
}
