/*
 * Creates an AI role; success announces the returned name, reloads the role list and reports true,
 * while an error lands in _aiRoleErr and reports false.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CreateAiRoleReq
import com.calvelia.p8super.data.P8SuperApi

// 创建 AI 角色：简介去掉首尾空白，为空时不提交。
suspend fun AppViewModel.runCreateAiRole(name: String, bio: String?, t: String, onDone: (Boolean) -> Unit) {
  // For example, "  hi " is sent as "hi", and "   " is sent as null.
  val req = CreateAiRoleReq(namePrefix = name, bio = bio?.trim()?.ifBlank { null })
  when (val r = P8SuperApi.createAiRole(t, req)) {
    is ApiResult.Ok -> { postNotice("已创建 ${r.value.name}"); loadMyAiRoles(); onDone(true) }
    is ApiResult.Unauthorized -> { handleAuthLost(r.message) }
    is ApiResult.Err -> { _aiRoleErr.value = r.message; onDone(false) }
  }
}
