/*
 * Binds one article hit to a callback, giving a no-argument action that passes that hit on each
 * call.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchPostHitOut

internal class OpenArticleAction2(
    private val onOpenArticle: (SearchPostHitOut) -> Unit,
    private val a: SearchPostHitOut,
) : () -> Unit {
    override fun invoke() = onOpenArticle(a)
}
