/*
 * Picks a display title for a chat room. Non-direct rooms use their trimmed name or a fixed label
 * for their type. Direct rooms prefer the peer's display name, then the room name, then a label
 * built from the last four characters of the peer's uid. A private helper rejects values that look
 * like raw account ids.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.RoomOut

fun roomDisplayName(room: RoomOut): String {
    val rawName = room.name.trim()
    val peer = room.peer

    if (room.type != "dm") {
        return rawName.ifBlank {
            when (room.type) {
                "group" -> "群聊"
                "channel" -> "频道"
                else -> "会话"
            }
        }
    }

    val isAssistant =
        peer?.kind == "ai" ||
            rawName.contains("助理")

    if (!isAssistant) {
        peer?.displayName?.takeIf { it.isNotBlank() && !it.isRawAccountLike() }?.let { return it }
    }

    // Assistant rooms never fall through to the room name or uid label; they end at a fixed label.
    if (isAssistant) {
        peer?.displayName?.takeIf { it.isNotBlank() && !it.isRawAccountLike() }?.let { return it }
        return "AI 助理"
    }

    if (rawName.isNotBlank() && !rawName.isRawAccountLike()) return rawName

    peer?.uid?.takeLast(4)?.takeIf { it.isNotBlank() }?.let { return "用户 $it" }
    return "私聊"
}

// Treats empty values, addresses with '@' or ':', and mostly-digit strings as raw account ids.
private fun String.isRawAccountLike(): Boolean {
    val value = trim()
    if (value == "") return true
    if (value.contains('@')) return true
    if (value.contains(':')) return true
    val digits = value.count { it.isDigit() }
    // At least 80% of characters must be digits: "1234567a" has 7 of 8 (70 >= 64), so it counts as
    // raw, while "abc1234567" has 7 of 10 (70 < 80), so it does not.
    return digits >= 7 && digits * 10 >= value.length * 8
}
