package com.calvelia.p8super.ui

import com.calvelia.p8super.data.MemberOut

/** List entry: a section header or a member. */
internal sealed interface MemberEntry {
    /**
     * Header and Item let one flat list mix section titles with member rows.
     */
    data class Header(val title: String) : MemberEntry
    data class Item(val member: MemberOut) : MemberEntry
}
