/*
 * Holds a deserialized search response whose results may arrive under alternative keys per
 * category, all defaulting to empty, and merges those alternatives into one deduplicated list per
 * category.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchAllOut(
    val messages: List<SearchHitOut> = emptyList(),
    val articles: List<SearchPostHitOut> = emptyList(),
    val posts: List<SearchPostHitOut> = emptyList(),
    val people: List<SearchPersonHitOut> = emptyList(),
    val users: List<SearchPersonHitOut> = emptyList(),
    val spaces: List<SearchSpaceHitOut> = emptyList(),
    val groups: List<SearchSpaceHitOut> = emptyList(),
    val channels: List<SearchSpaceHitOut> = emptyList(),
    val keyword: String = ""
) {
    /**
     * distinctBy keeps the first occurrence, so an article and a post sharing messageId 5 yield
     * only the article entry.
     */
    fun getAllPosts(): List<SearchPostHitOut> = (articles + posts).distinctBy { it.messageId }
    fun getAllPeople(): List<SearchPersonHitOut> = (people + users).distinctBy { it.accountId }
    /**
     * Concatenation order sets precedence: spaces, then groups, then channels win duplicate
     * roomIds.
     */
    fun getAllSpaces(): List<SearchSpaceHitOut> = (spaces + groups + channels).distinctBy { it.roomId }
}
