/*
 * Hands a parsed group invitation to the pending-invite queue.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.GroupInvitationOut

/** 分发群邀请事件：加入待处理邀请队列。 */
fun AppViewModel.dispatchGroupInvite(parsed: GroupInvitationOut) {
    enqueueGroupInvite(parsed)
}
