/*
 * Maps a list index to the key computed from the member at that index; out-of-range indexes throw.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.MemberOut

class MembersSheetItemKey(private val key: (MemberOut) -> Any, private val items: List<MemberOut>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
