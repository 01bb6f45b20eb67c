package com.calvelia.p8super.ui

/** What the member sheet shows: the member list or the invite view. */
internal enum class MemberSheetMode { MEMBERS, INVITE }
