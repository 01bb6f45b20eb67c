/*
 * Renders a markdown string as a vertical stack of prose, tables and remote images.
 * MarkdownDocument first cuts the text into prose and table blocks with splitMarkdownTables and
 * draws tables with MdTable, MdTableRow and MdCell. Each prose block then goes to
 * MdProseWithImages, where splitProseImages lifts out images with http or https URLs for MdImage
 * and passes the remaining text to MarkdownText. Both splitters leave lines inside ``` or ~~~
 * fences untouched, so code samples are never cut apart. MdImage keeps its own full-screen and
 * save state for each image.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.calvelia.p8super.i18n.LText
import kotlinx.coroutines.launch

private val TableBorder = Color(0xFF2B3242)
private val TableHeaderBg = Color(0xFF1E2533)
private val TableOddBg = Color(0xFF161B26)

/**
 * Matches an image wrapped in a link, such as [![alt](url "t")](page); group 1 is the alt text and
 * group 2 is the image URL up to the first space or ')', so any title is not captured.
 */
private val LINKED_IMAGE = Regex("""\[!\[([^\]]*)\]\(([^)\s]+)[^)]*\)\]\([^)]*\)""")
/**
 * Group 1 is the alt text and group 2 is the URL; anything after whitespace inside the
 * parentheses, such as a title, is matched but dropped.
 */
val MD_IMAGE = Regex("""!\[([^\]]*)\]\(([^)\s]+)[^)]*\)""")
/**
 * Accepts delimiter rows with or without outer pipes, for example "|---|:--:|" or "--- | ---".
 * Each cell needs at least one dash, and the colons for alignment are optional and not used later.
 */
private val TABLE_DELIMITER = Regex("""^\s*(\|\s*:?-+:?\s*)+\|?\s*$|^\s*:?-+:?\s*(\|\s*:?-+:?\s*)+\|?\s*$""")

@Composable
fun MarkdownDocument(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 14.sp,
    lineHeight: TextUnit = 21.sp,
) {
    // Keyed on text, so the split is only redone when the markdown changes. splitMarkdownTables
    // only produces Prose and Table blocks; images are found later, inside each prose block.
    val blocks = remember(text) { splitMarkdownTables(text) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (block in blocks) {
            when (block) {
                is MdBlock.Prose -> {
                    if (block.text.isNotBlank()) {
                        MdProseWithImages(
                            text = block.text,
                            textColor = color,
                            fontSize = fontSize,
                            lineHeight = lineHeight,
                        )
                    }
                }
                is MdBlock.Table -> MdTable(
                    header = block.header,
                    rows = block.rows,
                    textColor = color,
                    fontSize = fontSize,
                    lineHeight = lineHeight,
                )
                is MdBlock.Image -> MdImage(url = block.url, alt = block.alt)
            }
        }
    }
}

@Composable
private fun MdProseWithImages(
    text: String,
    textColor: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
) {
    // Parsed from the text of this block only, so a remote image inside a table cell stays inline
    // markdown and never becomes an MdImage.
    val parts = remember(text) { splitProseImages(text) }
    // With no remote image, the original text is passed on instead of the parsed block. That keeps
    // link-wrapped images and the exact trailing newlines, which splitProseImages rewrites.
    if (parts.size == 1 && parts[0] is MdBlock.Prose) {
        MarkdownText(
            markdown = text,
            modifier = Modifier.fillMaxWidth(),
            textColor = textColor,
            fontSize = fontSize,
            lineHeight = lineHeight,
        )
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (block in parts) {
            when (block) {
                is MdBlock.Prose -> {
                    if (block.text.isNotBlank()) {
                        MarkdownText(
                            markdown = block.text,
                            modifier = Modifier.fillMaxWidth(),
                            textColor = textColor,
                            fontSize = fontSize,
                            lineHeight = lineHeight,
                        )
                    }
                }
                is MdBlock.Image -> MdImage(url = block.url, alt = block.alt)
                is MdBlock.Table -> {}
            }
        }
    }
}

@Composable
private fun MdImage(url: String, alt: String) {
    // Keyed on url, so a different image in the same slot starts closed. The two save states below
    // have no key and are shared by the inline view and the dialog.
    var full by remember(url) { mutableStateOf(false) }
    // Held as MutableState objects so they can be passed to saveImage, which receives the states
    // themselves rather than their current values.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val saveMsgState = remember { mutableStateOf("") }
    var saveMsg by saveMsgState
    val saveScope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Reset the save state each time the full-screen view opens.
    LaunchedEffect(full) {
        if (full) {
            saving = false
            saveMsg = ""
        }
    }

    // A new request is built on each recomposition. The dialog builds its own request for the same
    // URL.
    val request = ImageRequest.Builder(ctx)
        .data(url)
        .crossfade(true)
        .build()

    SubcomposeAsyncImage(
        model = request,
        contentDescription = alt.ifBlank { null },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable { full = true },
        loading = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        },
        error = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                LText(
                    text = buildString {
                        // With blank alt text the failure box holds no text.
                        if (alt.isNotBlank()) append(alt)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        },
        contentScale = ContentScale.FillWidth,
    )

    if (full) {
        // Both a system dismiss and a tap on the black backdrop close the dialog by clearing full.
        Dialog(onDismissRequest = { full = false }) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { full = false },
                contentAlignment = Alignment.Center,
            ) {
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
                    contentDescription = alt.ifBlank { null },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    loading = {
                        CircularProgressIndicator(color = Color.White)
                    },
                    error = {
                        LText(
                            text = "",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 12.sp,
                        )
                    },
                    contentScale = ContentScale.Fit,
                )
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 28.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // saving is set before the coroutine starts, so the button is disabled at once
                    // and a second tap cannot start a second save. saveImage is given the states
                    // so it can change them from inside the coroutine.
                    TextButton(
                        onClick = {
                            saving = true
                            saveScope.launch {
                                saveImage(ctx, url, savingState, saveMsgState)
                            }
                        },
                        enabled = !saving,
                    ) {
                        LText(
                            text = if (saving) "Saving…" else "Save",
                            color = Color.White,
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    LText(
                        text = "",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                    )
                }
                // Placed 72dp above the bottom, above the 28dp button row, so a save message does
                // not cover the button.
                saveMsg.takeIf { it.isNotEmpty() }?.let { msg ->
                    LText(
                        text = msg,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 72.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun MdTable(
    header: List<String>,
    rows: List<List<String>>,
    textColor: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
) {
    // Uses the widest line so that ragged rows still line up. Example: a 2-cell header with rows
    // of 3 and 1 cells gives 3 columns, and the short lines are padded with empty cells. An empty
    // table still gets 1 column.
    val columnCount = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0).coerceAtLeast(1)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, TableBorder, RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MdTableRow(
            cells = header,
            columns = columnCount,
            isHeader = true,
            isOdd = false,
            textColor = textColor,
            fontSize = fontSize,
            lineHeight = lineHeight,
        )
        // index counts data rows only, so the 2nd, 4th and later data rows take the striped
        // background.
        rows.forEachIndexed { index, row ->
            MdTableRow(
                cells = row,
                columns = columnCount,
                isHeader = false,
                isOdd = index % 2 == 1,
                textColor = textColor,
                fontSize = fontSize,
                lineHeight = lineHeight,
            )
        }
    }
}

@Composable
private fun MdTableRow(
    cells: List<String>,
    columns: Int,
    isHeader: Boolean,
    isOdd: Boolean,
    textColor: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
) {
    // The header background takes precedence; isOdd is passed as false for the header anyway.
    val rowBg = when {
        isHeader -> TableHeaderBg
        isOdd -> TableOddBg
        else -> Color.Transparent
    }
    // Header cells always use the theme color; body cells use the caller's color, which may be
    // Unspecified.
    val cellColor = if (isHeader) MaterialTheme.colorScheme.onSurface else textColor
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        // Loops over the table's column count, not over cells.size, so missing cells are drawn
        // empty and any cells beyond that count are dropped.
        for (column in 0 until columns) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 9.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                MdCell(
                    text = cells.getOrElse(column) { "" },
                    isHeader = isHeader,
                    color = cellColor,
                    fontSize = fontSize,
                    lineHeight = lineHeight,
                )
            }
            // Dividers go only between columns; the outer border of the table closes the right
            // edge.
            if (column < columns - 1) {
                Box(
                    Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(TableBorder),
                )
            }
        }
    }
    // Emitted after the Row, into the parent Column, as the line under each row, including the
    // last row.
    Box(Modifier.fillMaxWidth().height(1.dp).background(TableBorder))
}

@Composable
private fun MdCell(
    text: String,
    isHeader: Boolean,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
) {
    val trimmed = text.trim()
    // Blank cells draw nothing, but the padded, weighted Box around them still keeps the column
    // width.
    if (trimmed.isEmpty()) return
    // Header cells are always plain text. A body cell goes to MarkdownText if any listed marker
    // appears, even a lone one: "a_b" or "x * y" both qualify, while "42" stays plain.
    val hasInlineMarkdown = !isHeader && (
        trimmed.contains('$') ||
            trimmed.contains("**") ||
            trimmed.contains("`") ||
            trimmed.contains("[") ||
            trimmed.contains("_") ||
            trimmed.contains("*")
        )
    if (hasInlineMarkdown) {
        MarkdownText(
            markdown = trimmed,
            modifier = Modifier.fillMaxWidth(),
            textColor = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
        )
    } else {
        LText(
            text = trimmed,
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
        )
    }
}

internal fun splitProseImages(text: String): List<MdBlock> {
    // Quick exit: text without "![" cannot hold an image.
    if (!text.contains("![")) return listOf(MdBlock.Prose(text))

    // Images wrapped in links are reduced to plain image syntax.
    val cleaned = LINKED_IMAGE.replace(text) { m ->
        "![${m.groupValues[1]}](${m.groupValues[2]})"
    }

    val blocks = mutableListOf<MdBlock>()
    val prose = StringBuilder()
    var inFence = false

    fun flushProse() {
        val t = prose.toString()
        if (t.isNotBlank()) blocks.add(MdBlock.Prose(t))
        prose.clear()
    }

    // Each line is added back with a trailing '\n', so the text gains a final newline that the
    // input may not have had.
    for (line in cleaned.split('\n')) {
        val trimmed = line.trimStart()
        // A fence marker toggles the state and is kept as prose. Opening and closing are not
        // matched by kind, so ~~~ can close a ``` fence.
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
            inFence = !inFence
            prose.append(line).append('\n')
            continue
        }
        if (inFence) {
            prose.append(line).append('\n')
            continue
        }

        val matches = MD_IMAGE.findAll(line).toList()
        if (matches.isEmpty()) {
            prose.append(line).append('\n')
            continue
        }

        var last = 0
        for (m in matches) {
            val before = line.substring(last, m.range.first)
            if (before.isNotEmpty()) prose.append(before)
            val url = m.groupValues[2]
            val alt = m.groupValues[1]
            // Only absolute web URLs become image blocks. Relative or other-scheme images stay
            // inline in the prose for MarkdownText.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                flushProse()
                blocks.add(MdBlock.Image(url, alt))
            } else {
                prose.append(m.value)
            }
            last = m.range.last + 1
        }
        if (last < line.length) prose.append(line.substring(last))
        prose.append('\n')
    }
    flushProse()

    // Blocks is empty only when nothing was found and all text was blank; the original text is
    // then returned unchanged as one Prose block.
    return if (blocks.isEmpty()) listOf(MdBlock.Prose(text)) else blocks
}

internal fun splitMarkdownTables(markdown: String): List<MdBlock> {
    val lines = markdown.split('\n')
    val blocks = mutableListOf<MdBlock>()
    val prose = StringBuilder()
    var inFence = false
    var index = 0

    fun flushProse() {
        // Only newlines are stripped at the ends, so leading indentation on the first line
        // survives.
        val text = prose.toString().trim('\n')
        if (text.isNotBlank()) blocks.add(MdBlock.Prose(text))
        prose.clear()
    }

    while (index < lines.size) {
        val line = lines[index]
        val trimmed = line.trimStart()
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
            inFence = !inFence
            prose.append(line).append('\n')
            index++
            continue
        }
        // A table starts at a line with '|' followed by a delimiter line.
        if (!inFence && line.contains('|') && index + 1 < lines.size && TABLE_DELIMITER.matches(lines[index + 1])) {
            val header = parseTableRow(line)
            // Skips both the header and the delimiter; the delimiter's alignment colons are not
            // kept.
            index += 2
            val rows = mutableListOf<List<String>>()
            // The body ends at the first blank line or the first line without '|'. That line is
            // not consumed and is read again by the outer loop.
            while (index < lines.size && lines[index].contains('|') && lines[index].isNotBlank()) {
                rows.add(parseTableRow(lines[index]))
                index++
            }
            // Prose collected before the table is flushed first so that the block order matches
            // the source.
            flushProse()
            blocks.add(MdBlock.Table(header = header, rows = rows))
            continue
        }
        prose.append(line).append('\n')
        index++
    }
    flushProse()
    return blocks
}

/**
 * Example: "| a | b\|c |" becomes ["a", "b|c"]. Cells are trimmed, and an escaped pipe becomes a
 * literal '|'.
 */
internal fun parseTableRow(line: String): List<String> {
    var input = line.trim()
    if (input.startsWith("|")) input = input.substring(1)
    // A final "\|" is an escaped pipe, not a closing border, so it is kept and turned into a
    // literal '|' below.
    if (input.endsWith("|") && !input.endsWith("\\|")) input = input.dropLast(1)

    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var index = 0
    while (index < input.length) {
        val ch = input[index]
        // An escaped pipe belongs to the cell text.
        if (ch == '\\' && index + 1 < input.length && input[index + 1] == '|') {
            cell.append('|')
            index += 2
            continue
        }
        if (ch == '|') {
            cells.add(cell.toString().trim())
            cell.setLength(0)
        } else {
            cell.append(ch)
        }
        index++
    }
    // The last cell is always added, so a line with no pipes after trimming yields one cell and an
    // empty line yields [""].
    cells.add(cell.toString().trim())
    return cells
}
