package com.calvelia.p8super.ui

import com.calvelia.p8super.data.AppealItem

// Gives no content type for any appeal item.
object GovernanceAppealDefault : (AppealItem) -> Any? {
    /**
     * Returning null for every item puts all appeal rows under one content type.
     */
    override fun invoke(item: AppealItem): Any? = null
}
