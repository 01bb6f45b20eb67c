/*
 * Although marked suspend, the body calls the plain callback directly and never suspends.
 */
package com.calvelia.p8super.ui

/**
 * Invokes onLoadMembers once per run, with no checks.
 */
internal suspend fun loadMembersOnOpen(onLoadMembers: () -> Unit): Unit {
    onLoadMembers.invoke()
}
