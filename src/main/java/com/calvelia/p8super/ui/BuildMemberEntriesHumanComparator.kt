/*
 * Compares MemberOut values by displayName only; when used with a stable sort, ties keep their
 * original order.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.MemberOut

class BuildMemberEntriesHumanComparator : Comparator<MemberOut> {
    /**
     * Compares by displayName's natural order; equal names give zero, with no tiebreak.
     */
    override fun compare(a: MemberOut, b: MemberOut): Int = compareValues(a.displayName, b.displayName)
}
