package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

/** 分发群申请事件。 */
internal fun AppViewModel.dispatchGroupApplicationEvent(obj: JsonObject) = onGroupApplicationEvent(obj)
