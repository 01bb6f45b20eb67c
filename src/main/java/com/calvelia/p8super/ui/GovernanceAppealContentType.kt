/*
 * Turns an appeal content-type function into one that takes a list index.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.AppealItem

class GovernanceAppealContentType(private val contentType: (AppealItem) -> Any?, private val items: List<AppealItem>) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
