/*
 * Turns an appeal key function into one that takes a list index instead.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.AppealItem

class GovernanceAppealKey(private val key: (AppealItem) -> Any?, private val items: List<AppealItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
