/*
 * Shows one role's AI-scheduled tasks as a scrollable list of cards, with controls to refresh,
 * pause or resume, and delete each task. AiTasksScreen does not own the task data: the caller
 * passes in the list and the loading flag, and receives every action through a callback. The only
 * local state is the task waiting for delete confirmation. Deletes go through a confirmation
 * dialog before onDelete fires, while toggles go straight to onToggle. Each card is drawn by
 * TaskCard, which turns raw schedule strings into labels with prettySchedule and ISO timestamps
 * into short local times with prettyTime.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.TaskOut
import com.calvelia.p8super.i18n.LText

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ==========================================================================
//   AI 任务列表 — 查看 / 暂停 / 删除角色 AI 排的定时与监听任务。
// ==========================================================================

private val TASK_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

/**
 * Draws the top bar, the body and the delete dialog from its parameters alone. To change what is
 * shown, the caller must pass a new tasks list or loading value. Toggling or deleting only calls
 * back to the caller; this screen updates nothing itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiTasksScreen(
    roleName:  String,
    tasks:     List<TaskOut>,
    loading:   Boolean,
    onBack:    () -> Unit,
    onRefresh: () -> Unit,
    onToggle:  (TaskOut) -> Unit,
    onDelete:  (TaskOut) -> Unit,
) {
    // Holds the task chosen for deletion, and the dialog below is shown whenever it is non-null.
    // It is kept with remember, so it lasts across recompositions but not across configuration
    // changes.
    val pendingDelete = remember { mutableStateOf<TaskOut?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        LText(roleName ?: "—",
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        // Only enabled tasks are counted. For example, three tasks with two
                        // enabled give the title "AI 任务之书 · 2 在跑". With an empty list the suffix
                        // is dropped entirely.
                        LText(
                            "AI 任务之书" + if (tasks.isEmpty()) "" else " · ${tasks.count { it.enabled }} 在跑",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    IconButton(onClick = onRefresh) {
                        Icon(Icons.Default.Refresh, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The branch order matters. The spinner appears only while loading with nothing to
            // show, so a refresh over an existing list leaves the cards visible. The empty-state
            // hint appears only once loading is false.
            when {
                loading && tasks.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    }
                }
                tasks.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            LText("还没有安排任务",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                            Spacer(Modifier.height(6.dp))
                            LText("在聊天里对它说「每天早上 8 点提醒我…」\n它就会自己排一个定时任务",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                fontSize = 11.5.sp, lineHeight = 17.sp)
                        }
                    }
                }
                else -> {
                    // The explanation card is a plain first item with no key. The task items after
                    // it are keyed separately.
                    LazyColumn(Modifier.fillMaxSize()) {
                        // 顶部说明卡(放在第一个 item)
                        item {
                            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                                LText("AI 自己排的、定期自己动的。\n· 「定时」按时间触发(每天 / 每周)\n· 「提醒」一次性到点跑一段回话\n· 「跟群」盯群消息, 关键词命中就回",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 10.5.sp, lineHeight = 16.sp)
                            }
                        }
                        // Items are keyed by task id, so cards keep their state and position when
                        // the list is reordered. LazyColumn rejects duplicate keys, so ids must be
                        // unique within the list.
                        items(tasks.size, key = { tasks[it].id }) { i ->
                            TaskCard(
                                task = tasks[i],
                                onToggle = { onToggle(tasks[i]) },
                                onDelete = { pendingDelete.value = tasks[i] },
                            )
                        }
                        // Bottom padding keeps the last card from sitting against the screen edge.
                        item { Spacer(Modifier.height(40.dp)) }
                    }
                }
            }
        }
    }

    // The confirm button first copies the task and clears pendingDelete, then calls onDelete with
    // the copy. The dialog therefore closes even if the caller's list has not updated yet.
    // Dismissing the dialog or pressing cancel only clears the state.
    pendingDelete.value?.let { t ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { LText("删除这个 AI 任务？") },
            text  = { Text("「${t.title}」\n删了之后它就不会再自动跑了。", fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    val x = t; pendingDelete.value = null; onDelete(x)
                }) { LText("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) { LText("取消") }
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/**
 * Renders a single task. It reads only the TaskOut fields and reports clicks through the two
 * callbacks, which the parent has already bound to this task.
 */
@Composable
private fun TaskCard(task: TaskOut, onToggle: () -> Unit, onDelete: () -> Unit) {
    // Chip colour depends on the kind. Any kind other than "watch" or "self" falls back to purple.
    val kindColor = when (task.kind) {
        "watch"  -> Color(0xFF3EE6FF)  // 青
        "self"   -> Color(0xFFE879F9)  // 粉紫
        else     -> Color(0xFF7C6CFF)  // 紫
    }
    val cardBg = MaterialTheme.colorScheme.surface
    Column(Modifier.fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 5.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(cardBg)
        .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // ---- 头部行: kind chip + 时间 + 启停 ----
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chip shows kindLabel, or the raw kind string when the label is blank.
            Box(Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(kindColor.copy(alpha = 0.18f))
                .padding(horizontal = 6.dp, vertical = 1.5.dp)
            ) { LText(task.kindLabel.ifBlank { task.kind }, color = kindColor, fontSize = 9.5.sp) }
            Spacer(Modifier.width(7.dp))
            LText(prettySchedule(task.schedule),
                 color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp,
                 modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The button text describes the action, not the current state. An enabled task shows
            // "暂停", and a paused one shows "恢复" in the primary colour.
            TextButton(onClick = onToggle, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                       modifier = Modifier.heightIn(min = 28.dp)) {
                LText(if (task.enabled) "暂停" else "恢复",
                     color = if (task.enabled) MaterialTheme.colorScheme.onSurfaceVariant
                             else MaterialTheme.colorScheme.primary, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(3.dp))
        // A paused task's title is dimmed to 55% alpha, so paused cards stand out in the list.
        Text(task.title, color = if (task.enabled)
                MaterialTheme.colorScheme.onSurface
              else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
             fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // ---- 监听关键词 ----
        if (task.watchKeywords.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            // If no room name is given, the label falls back to the generic "群".
            val where = task.watchRoomName.ifBlank { "群" }
            LText("盯「$where」的关键词：${task.watchKeywords.joinToString("、")}",
                 color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        // ---- 下次 / 上次执行 ----
        Spacer(Modifier.height(5.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            val nr = task.nextRunAt
            // Being paused takes priority over nextRunAt. A disabled task always reads "已暂停", and
            // an enabled task without nextRunAt reads "未排期". The run count is appended only when
            // it is above zero. For example, an enabled task with five runs reads "下次 <MM-dd
            // HH:mm>   ·   已跑 5 次".
            val runLine = buildString {
                if (nr != null && task.enabled) append("下次 ").append(prettyTime(nr))
                else if (!task.enabled) append("已暂停")
                else append("未排期")
                if (task.runCount > 0) append("   ·   已跑 ").append(task.runCount).append(" 次")
            }
            LText(runLine, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                 fontSize = 10.5.sp, modifier = Modifier.weight(1f),
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = onDelete, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                       modifier = Modifier.heightIn(min = 26.dp)) {
                LText("删除", color = MaterialTheme.colorScheme.error.copy(alpha = 0.9f), fontSize = 10.5.sp)
            }
        }
        // ---- 最近结果(小字, 截断) ----
        val last = task.lastResult?.takeIf { it.isNotBlank() }
        // The result box is skipped when lastResult is null, and also when it is only whitespace.
        if (last != null) {
            Spacer(Modifier.height(4.dp))
            Box(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
                .padding(8.dp)
            ) {
                Column {
                    // A missing lastRunAt shows "—". An unparseable one also ends up as "—"
                    // through prettyTime.
                    LText("上次结果 · ${task.lastRunAt?.let { prettyTime(it) } ?: "—"}",
                         color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.5.sp)
                    Spacer(Modifier.height(2.dp))
                    // Newlines are flattened to spaces and the text is cut to 120 characters
                    // before layout, so maxLines = 3 rarely has much to trim.
                    LText(last.replace("\n", " ").take(120),
                         color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp,
                         lineHeight = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Prefixes are checked in order and the value after them is never validated. Blank gives "手动".
 * "daily:08:00" gives "每天 08:00". "every:30m", "every:2h" and "every:3d" map to minutes, hours and
 * days. An unknown unit, such as "every:5x", gives "每 5x". "weekly:…" gives "每周 …". Any other
 * string is returned unchanged.
 */
private fun prettySchedule(s: String): String = when {
    s.isBlank()              -> "手动"
    s.startsWith("daily:")   -> "每天 ${s.removePrefix("daily:")}"
    s.startsWith("every:")   -> when {
        s.removePrefix("every:").endsWith("m") -> "每 ${s.removePrefix("every:").removeSuffix("m")} 分钟"
        s.removePrefix("every:").endsWith("h") -> "每 ${s.removePrefix("every:").removeSuffix("h")} 小时"
        s.removePrefix("every:").endsWith("d") -> "每 ${s.removePrefix("every:").removeSuffix("d")} 天"
        else -> "每 ${s.removePrefix("every:")}"
    }
    s.startsWith("weekly:")  -> "每周 ${s.removePrefix("weekly:")}"
    else -> s
}

/**
 * The input is parsed as an ISO-8601 instant and formatted in the device's default time zone as
 * month-day hour:minute. Any failure, including a malformed or offset-less string, yields "—"
 * instead of throwing into composition.
 */
private fun prettyTime(iso: String): String = try {
    TASK_FMT.format(Instant.parse(iso))
} catch (e: Throwable) { "—" }
