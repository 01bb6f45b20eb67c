/*
 * Builds the attachment dropdown's content as a composable function object with four items: photo,
 * image, file and voice message. Each click first sets attachMenuOpen to false and then acts.
 * Photo, image and file hand off to the callbacks passed in, while the voice item checks the
 * microphone permission itself. Depending on that check, it either opens the recorder state or
 * asks for the permission.
 */
package com.calvelia.p8super.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatScreenAttachMenu(
    private val onTakePhoto: () -> Unit,
    private val onPickImage: () -> Unit,
    private val onPickFile: () -> Unit,
    private val ctx: Context,
    private val voicePermLauncher:
        ManagedActivityResultLauncher<String, Boolean>,
    private val attachMenuOpen: MutableState<Boolean>,
    private val voiceRecordOpen: MutableState<Boolean>,
) : @Composable ((ColumnScope) -> Unit) {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        DropdownMenuItem(
            ChatScreenLabels.takePhotoLabel,
            {
                // The menu flag is cleared before the callback runs, so the dropdown closes
                // whatever the callback then does.
                attachMenuOpen.value = false
                onTakePhoto()
            },
        )
        DropdownMenuItem(
            ChatScreenLabels.pickImageLabel,
            {
                attachMenuOpen.value = false
                onPickImage()
            },
        )
        DropdownMenuItem(
            ChatScreenLabels.pickFileLabel,
            {
                attachMenuOpen.value = false
                onPickFile()
            },
        )
        DropdownMenuItem(
            ChatScreenLabels.voiceMessageLabel,
            {
                attachMenuOpen.value = false
                // The permission is checked at click time rather than cached, so a grant or
                // revocation made in system settings takes effect on the next tap.
                val hasPerm =
                    ctx.checkSelfPermission(
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                if (hasPerm) {
                    voiceRecordOpen.value = true
                } else {
                    // When the permission is missing, this click only launches the request and
                    // leaves voiceRecordOpen unchanged.
                    voicePermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        )
    }
}
