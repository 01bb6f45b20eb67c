package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * エラーレスポンス。
 */
@Serializable
internal data class ErrorOut(
    /** エラーの簡単な説明。 */
    val error: String = "",
    /** 発生したエラーのコード。 */
    val code: Int = 0,
)
