package com.calvelia.p8super.ui

/**
 * Invokes $onLoadMembers once per run, with no checks.
 */
internal suspend fun chatScreen30Lambda1(`$onLoadMembers`: () -> Unit): Unit {
    `$onLoadMembers`.invoke()
}
