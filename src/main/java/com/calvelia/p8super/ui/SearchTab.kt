/*
 * Search result tabs, each carrying the Chinese label shown on screen.
 */
package com.calvelia.p8super.ui

enum class SearchTab(val label: String) {
    ALL("全部"),
    MESSAGES("消息"),
    ARTICLES("文章"),
    PEOPLE("人"),
    GROUPS("群"),
    CHANNELS("频道"),
}
