package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * お気に入り投稿一覧のレスポンス。
 */
@Serializable
data class FavoritePostListOut(
    /** 投稿一覧。 */
    val posts: List<FavoritePostOut> = emptyList(),
    /** お気に入り投稿一覧。 */
    val favorites: List<FavoritePostOut> = emptyList(),
) {
    /** お気に入り投稿を両方のレスポンスフィールドから重複なく取得。 */
    val allPosts: List<FavoritePostOut>
        get() = (posts + favorites).distinctBy { it.messageId }
}
