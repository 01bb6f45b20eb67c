/*
 * Content-type function that returns null for every member, so all rows share one type.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.MemberOut

object MembersSheetNoContentType : Function1<MemberOut, Nothing?> {
    override fun invoke(item: MemberOut): Nothing? = null
}
