/*
 * Draws a four-item bottom navigation bar over the surface color. The highlighted item follows the
 * observed tab State, and each click goes back through vm.setTab.
 */
package com.calvelia.p8super

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.calvelia.p8super.i18n.L10n
import com.calvelia.p8super.ui.AppViewModel
import com.calvelia.p8super.ui.Tab

@Composable
internal fun NavigationBarContent(vm: AppViewModel, tab: State<Tab>) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // The highlight compares against tab.value, not any local state. So it moves only when the
        // State passed in changes, not on the click itself.
        NavigationBarItem(selected = tab.value == Tab.COMMUNITY, onClick = { vm.setTab(Tab.COMMUNITY) },
            icon = { Icon(Icons.Default.Home, null) }, label = { Text(L10n.t("社区")) })
        // Icons get a null content description, so the translated label under each icon is the
        // item's only text.
        NavigationBarItem(selected = tab.value == Tab.ROOMS, onClick = { vm.setTab(Tab.ROOMS) },
            icon = { Icon(Icons.Default.Groups, null) }, label = { Text(L10n.t("房间")) })
        NavigationBarItem(selected = tab.value == Tab.FRIENDS, onClick = { vm.setTab(Tab.FRIENDS) },
            icon = { Icon(Icons.Default.People, null) }, label = { Text(L10n.t("好友与消息")) })
        // Each label is fetched through L10n.t, keyed by its Chinese source text.
        NavigationBarItem(selected = tab.value == Tab.ME, onClick = { vm.setTab(Tab.ME) },
            icon = { Icon(Icons.Default.Person, null) }, label = { Text(L10n.t("我的")) })
    }
}
