package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

/** 分发群频道申请事件。 */
internal fun AppViewModel.dispatchGroupChannelApplicationEvent(obj: JsonObject) = onGroupChannelApplicationEvent(obj)
