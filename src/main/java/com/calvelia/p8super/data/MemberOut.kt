/*
 * Decodes one member from JSON via kotlinx.serialization, defaulting missing fields to a plain
 * human member, and derives kind, role-group and display-name flags from those fields.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberOut(
    @SerialName("member_kind") val memberKind: String = "human",
    @SerialName("account_id") val accountId: Int? = null,
    @SerialName("ai_role_id") val aiRoleId: Int? = null,
    val name: String = "",
    val role: String = "member",
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("is_me") val isMe: Boolean = false,
    @SerialName("can_manage") val canManage: Boolean = false,
    val uid: String? = null,
    val email: String? = null,
) {
    val isAi: Boolean get() = memberKind == "ai"
    /**
     * An AI is a manager by role, or when it is owner with no aiRoleId; an AI owner with aiRoleId
     * 5 and role member is not.
     */
    val isManagerAi: Boolean get() = isAi && (role == "manager" || (isOwner && aiRoleId == null))
    val isOwnerGroup: Boolean get() = memberKind == "human" && role == "owner"
    val isAdminGroup: Boolean get() = memberKind == "human" && role == "admin"
    /**
     * Blank or whitespace names fall back to uid, then to a fixed label.
     */
    val displayName: String get() = name.ifBlank { uid ?: "成员" }
}
