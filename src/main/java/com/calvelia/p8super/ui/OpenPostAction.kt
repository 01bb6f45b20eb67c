package com.calvelia.p8super.ui

import com.calvelia.p8super.data.PostBriefOut

/**
 * Binds one post to the open callback and returns a no-argument click handler.
 */
private fun OpenPostAction(onOpen: (PostBriefOut) -> Unit, p: PostBriefOut): () -> Unit = { onOpen(p) }
