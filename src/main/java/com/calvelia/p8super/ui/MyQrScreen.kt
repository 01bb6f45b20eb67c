/*
 * Shows the user's own friend-adding QR code, an expiry line and optional error or hint messages,
 * with buttons to regenerate the code or to scan someone else's code. MyQrScreen holds no state of
 * its own: the caller supplies every value and handles every button through callbacks. Each
 * recomposition redraws the screen from those arguments. The QR card picks one of three states
 * from qrContent and loading. prettyTime turns the expiry string into a short local time using the
 * shared formatter T_FMT.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shows an instant as month-day and hour:minute in the device's default zone. That zone is read
 * once, when this file's top-level values are first set up, so a later change of zone on the
 * device is not reflected here.
 */
private val T_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

/**
 * 我的二维码：展示给好友扫码添加的一次性二维码(24h 有效)。
 * qrContent 非 null → 显示二维码；loading → 显示进度；否则显示生成失败。
 */
@Composable
fun MyQrScreen(
    qrContent: String?,
    expireIso: String?,
    loading: Boolean,
    errorText: String?,
    hintText: String?,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onRegenerate: () -> Unit,
) {
    // safeDrawingPadding keeps the header and content clear of the system bars and the display
    // cutout.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { P8Icon(P8Icons.Back, tint = MaterialTheme.colorScheme.primary) }
            LText("添加好友", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

        // Padding is applied after verticalScroll, so the padding scrolls along with the content
        // instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LText("让你的好友扫这个二维码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            LText("一次性 · 24 小时有效 · 用过即失效", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 11.5.sp)
            Spacer(Modifier.height(18.dp))

            // QR 卡片
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = QrCardBg),
            ) {
                Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                    // The order of the branches matters. A non-null qrContent wins even while
                    // loading is true, so during a regeneration the old code stays visible until
                    // the caller clears it. A null qrContent with loading false shows the failure
                    // text.
                    when {
                        // A 220dp image inside the 240dp box leaves a 10dp margin on each side
                        // within the card.
                        qrContent != null -> QrImage(qrContent, 220.dp)
                        loading -> CircularProgressIndicator(modifier = Modifier.size(26.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.5.dp)
                        else -> LText("二维码生成失败", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            }

            // The expiry line depends only on expireIso, not on whether a code is shown. A value
            // that cannot be parsed is shown as a dash instead of a time.
            expireIso?.let {
                Spacer(Modifier.height(10.dp))
                LText("有效期至 ${prettyTime(it)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
            }

            // The error and hint messages are independent, so both can appear at once, with the
            // error placed above the hint.
            errorText?.let {
                Spacer(Modifier.height(8.dp))
                LText(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp)
            }
            hintText?.let {
                Spacer(Modifier.height(8.dp))
                LText(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            }

            Spacer(Modifier.height(18.dp))
            // The button is disabled only while loading is true. It stays usable after a failed
            // generation, which lets the user retry.
            OutlinedButton(
                onClick = onRegenerate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
                shape = RoundedCornerShape(12.dp),
            ) {
                P8Icon(P8Icons.QrScan, size = 14.dp)
                Spacer(Modifier.size(6.dp))
                LText("重新生成二维码")
            }

            Spacer(Modifier.height(22.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            Spacer(Modifier.height(22.dp))

            LText("或者扫对方的二维码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            // Scanning stays enabled even while a code is being generated; the caller's onScan
            // decides what happens then.
            Button(
                onClick = onScan,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                P8Icon(P8Icons.QrScan, size = 14.dp)
                Spacer(Modifier.size(6.dp))
                LText("扫同城 P8 二维码")
            }
            Spacer(Modifier.height(12.dp))
            LText(
                "提示：必须在 P8Super 内扫码。用系统相机扫会被其他 App 抢走。",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Any string that Instant.parse rejects, or any failure while formatting, returns a dash instead
 * of throwing during composition.
 */
private fun prettyTime(iso: String): String = try {
    T_FMT.format(Instant.parse(iso))
} catch (t: Throwable) {
    "—"
}
