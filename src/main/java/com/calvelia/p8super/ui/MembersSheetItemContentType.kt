/*
 * Maps a list index to the content type of the member at that index; an index outside items
 * throws.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.MemberOut

class MembersSheetItemContentType(private val contentType: (MemberOut) -> Any?, private val items: List<MemberOut>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
