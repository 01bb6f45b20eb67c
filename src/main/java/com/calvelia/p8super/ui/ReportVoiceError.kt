package com.calvelia.p8super.ui

/** 语音引擎的错误出口。 */
internal fun AppViewModel.reportVoiceError(msg: String) = voiceError(msg)
