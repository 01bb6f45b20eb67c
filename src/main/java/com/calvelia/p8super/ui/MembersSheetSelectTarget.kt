/*
 * Callback bound to one member: when it is invoked, it writes that member's account id into the
 * shared transfer-target state.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.MutableState
import com.calvelia.p8super.data.MemberOut

internal class MembersSheetSelectTarget(private val m: MemberOut, private val transferTargetDelegate: MutableState<Int?>) : Function0<Unit> {
    override fun invoke() {
        membersSheetSetTransferTarget(transferTargetDelegate, m.accountId)
    }
}
