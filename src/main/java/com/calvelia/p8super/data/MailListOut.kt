package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Missing "mails" or "unread" keys decode as an empty list and zero.
 */
@Serializable
data class MailListOut(val mails: List<MailOut> = emptyList(), val unread: Int = 0)
