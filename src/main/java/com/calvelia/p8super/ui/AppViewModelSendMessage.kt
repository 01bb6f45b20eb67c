/*
 * Sends a room message with mentions and optional location. On success it appends the returned
 * message to _messages and clears the mentions, and it always clears _chatSending.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.util.LocationHelper
import kotlinx.coroutines.flow.update

suspend fun AppViewModel.sendMessage(
    shareMode: Boolean,
    loc: LocationHelper.Fix?,
    t: String,
    room: RoomOut,
    body: String,
) {
    val mentions = if (shareMode) emptyList() else _mentions.value
    // 分享模式不发任何位置字段；
    // 平时若已填写手动地点名称，自动附带固定标注
    val manualName = CredStore.manualPlaceName
    val hasManual = !manualName.isNullOrBlank()
    // Share mode sends no mentions and null location arguments. A saved manual place name sends
    // the stored lat and lon with null accuracy and source "manual". Otherwise the fix's lat, lon,
    // acc and src are sent, all null when loc is null.
    when (val msg = P8SuperApi.sendMessage(
        t, room.id, body, mentions,
        if (shareMode) null else (if (hasManual) CredStore.manualPlaceLat else loc?.lat),
        if (shareMode) null else (if (hasManual) CredStore.manualPlaceLon else loc?.lon),
        if (shareMode || hasManual) null else loc?.acc,
        if (shareMode) null else (if (hasManual) "manual" else loc?.src),
    )) {
        is ApiResult.Ok -> {
            // 同 id 的消息已在列表中时不重复追加
            _messages.update {
                if (it.any { m -> m.id == msg.value.id }) it else it + msg.value
            }; _mentions.value = emptyList()
        }

        is ApiResult.Unauthorized -> handleAuthLost(msg.message)
        is ApiResult.Err -> _chatError.value = msg.message
    }
    _chatSending.value = false
}
