/*
 * Trims the role fields into an UpdateAiRoleReq and sends it; on success it reloads the role list
 * with loadMyAiRoles before calling onDone(true), and an error message goes to _aiRoleErr.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.UpdateAiRoleReq

/** 修改我的 AI 角色（名前缀 + 人设）；空白名前缀按未填处理。 */
internal suspend fun AppViewModel.updateAiRole(
    token: String,
    roleId: Int,
    namePrefix: String?,
    bio: String?,
    onDone: (Boolean) -> Unit,
) {
    // A namePrefix of "  " becomes null, while a blank bio is kept as an empty string.
    val req = UpdateAiRoleReq(
        namePrefix = namePrefix?.trim()?.ifBlank { null },
        bio = bio?.trim(),
    )
    when (val r = P8SuperApi.updateAiRole(token, roleId, req)) {
        is ApiResult.Ok -> {
            postNotice("已保存")
            loadMyAiRoles()
            onDone(true)
        }
        is ApiResult.Unauthorized -> {
            handleAuthLost(r.message)
        }
        is ApiResult.Err -> {
            _aiRoleErr.value = r.message
            onDone(false)
        }
    }
}
