/*
 * Sealed, so a when expression over MdBlock can cover Prose, Table and Image exhaustively.
 */
package com.calvelia.p8super.ui

/** Markdown 段落块：文字 / 表格 / 图片。 */
sealed interface MdBlock {
    data class Prose(val text: String) : MdBlock
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock
    data class Image(val url: String, val alt: String) : MdBlock
}
