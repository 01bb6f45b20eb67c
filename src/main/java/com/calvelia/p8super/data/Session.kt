/*
 * Holds a session token, user identity, AI role quota and expiry string.
 */
package com.calvelia.p8super.data

data class Session(val token: String, val uid: String, val email: String, val displayName: String?, val aiRoleQuota: Int, val expiresAt: String)
