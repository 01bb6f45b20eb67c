/*
 * Renders the body of a channel-application dialog in one of two modes, picked by showHistory: a
 * scrollable list of past applications, or a form for a new one. The caller owns every
 * MutableState passed in, and this composable only reads them and writes user input straight back
 * into title, purpose, kind and targetGroup. It submits nothing itself; errorText comes from the
 * caller and is shown under the form. The groups list of (id, name) pairs feeds both the history
 * rows and the group picker.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.ChannelApplicationOut
import com.calvelia.p8super.i18n.LText

@Composable
internal fun ChannelApplyDialogContent(
    applications: List<ChannelApplicationOut>,
    groups: List<Pair<Int, String>>,
    errorText: String?,
    showHistory: MutableState<Boolean>,
    title: MutableState<String>,
    purpose: MutableState<String>,
    kinds: List<String>,
    kind: MutableState<String>,
    targetGroup: MutableState<Int?>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only one mode is composed at a time. Because the form values live in the caller's
        // states, they survive switching to history and back.
        if (showHistory.value) {
            // An empty list gets a short message instead of a zero-height LazyColumn.
            if (applications.isEmpty()) {
                LText(
                    "还没有申请记录",
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp
                )
            } else {
                // The 320dp height cap keeps a long history from growing past the dialog, and the
                // list scrolls inside it. Keys must be unique in a LazyColumn, so two applications
                // with the same id would fail at composition. Keying by id also keeps each row's
                // state tied to its application when the list changes order.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(
                        items = applications,
                        key = { it.id }
                    ) { application ->
                        ChannelApplicationRow(
                            application = application,
                            groups = groups
                        )
                    }
                }
            }
        } else {
            // Single-line title field. The 40-character limit is enforced only here, not by the
            // caller's state.
            OutlinedTextField(
                value = title.value,
                onValueChange = {
                    if (it.length <= 40) {
                        // An edit that would go past 40 characters is dropped whole, not
                        // truncated. Pasting 50 characters into an empty field leaves it empty,
                        // and typing a 41st character does nothing.
                        title.value = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current,
                label = { LText("标题") },
                placeholder = { LText("频道标题") },
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                keyboardActions = KeyboardActions(),
                singleLine = true,
                maxLines = 1,
                minLines = 1,
                readOnly = false,
                enabled = true,
                interactionSource = null,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors()
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Purpose field that grows up to 4 visible lines and then scrolls. Its supporting text
            // states the same limit that onValueChange enforces.
            OutlinedTextField(
                value = purpose.value,
                onValueChange = {
                    if (it.length <= 500) {
                        // Same rule as the title, with 500 as the limit: an over-long edit is
                        // ignored and the previous text stays.
                        purpose.value = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current,
                label = { LText("用途") },
                placeholder = { LText("说明频道用途") },
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = { LText("最多 500 字") },
                isError = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                keyboardActions = KeyboardActions(),
                singleLine = false,
                maxLines = 4,
                minLines = 1,
                readOnly = false,
                enabled = true,
                interactionSource = null,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors()
            )
            Spacer(modifier = Modifier.height(12.dp))
            LText(
                "类型",
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // One chip per entry in kinds, laid out in a single non-wrapping row. Matching is
                // by plain string equality, so if kind.value is not in kinds, no chip is
                // highlighted.
                kinds.forEach {
                    val selected = it == kind.value
                    // channelTint supplies the accent colour for this kind. The selected chip uses
                    // it for its 22%-alpha fill, its border and its text.
                    val color = channelTint(it)
                    // Modifier order matters here. Clip comes before background so the fill
                    // follows the rounded corners. Clickable comes before the inner padding so the
                    // whole chip, padding included, responds to taps.
                    Box(
                        modifier = Modifier.padding(end = 6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                color = if (selected) {
                                    color.copy(alpha = 0.22f)
                                } else {
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                                }
                            )
                            .then(
                                if (selected) {
                                    Modifier.border(
                                        width = 1.dp,
                                        color = color,
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                } else {
                                    Modifier
                                }
                            )
                            .clickable { kind.value = it }
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        LText(
                            channelKindLabel(it),
                            modifier = Modifier,
                            color = if (selected) {
                                color
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = 11.sp
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Hint text keyed on the raw kind string. Any kind other than the four listed gives an
            // empty string, which is still passed to LText below.
            val hint = when (kind.value) {
                "invite" -> "邀请频道：占 1 个频道额度，服务AI 审核（默认通过），通过后自动配频道管家，只有你邀请的人能看/投稿"
                "friends" -> "你的好友能看"
                "private" -> "只有你自己能看"
                "group" -> "群主申请，服务AI 审核；通过后仅群主（及其助理）可写，群成员可读"
                else -> ""
            }
            LText(
                hint,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp
            )
            // The group picker appears only for the "group" kind. Switching to another kind hides
            // it but does not reset targetGroup.
            if (kind.value == "group") {
                Spacer(modifier = Modifier.height(8.dp))
                // With no groups there is nothing to pick. An error-coloured notice is shown
                // instead, and targetGroup keeps whatever value it had.
                if (groups.isEmpty()) {
                    LText(
                        "你还没有自己创建的群 —— 群频道仅群主可申请",
                        modifier = Modifier,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 11.sp
                    )
                } else {
                    LText(
                        "归属群",
                        modifier = Modifier,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    // These chips are emitted directly into the surrounding Column, so groups
                    // stack vertically, one per line, unlike the kind chips.
                    groups.forEach {
                        val gid = it.component1()
                        val gname = it.component2()
                        // targetGroup is nullable. Null equals no gid, so nothing is highlighted
                        // until a group is tapped.
                        val selected = targetGroup.value == gid
                        Box(
                            modifier = Modifier.padding(end = 6.dp, bottom = 4.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    color = if (selected) {
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant.copy(
                                            alpha = 0.4f
                                        )
                                    }
                                )
                                .clickable { targetGroup.value = gid }
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            LText(
                                text = gname,
                                modifier = Modifier,
                                color = if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
            // Errors are shown only in form mode. A null, empty or whitespace-only errorText hides
            // both the message and its spacer.
            if (!errorText.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                LText(
                    errorText,
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}
