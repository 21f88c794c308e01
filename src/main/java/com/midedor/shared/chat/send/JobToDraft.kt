package com.midedor.shared.chat.send

import com.midedor.shared.jobs.Job
import com.midedor.shared.jobs.MediaUploadJob
import com.midedor.shared.jobs.MessageSendJob

/**
 * Helper: extract a [MessageDraft] back out of a Job.
 *
 * Returns the [MessageDraft] for a [MessageSendJob]; `null` for [MediaUploadJob] since
 * media drafts cannot be losslessly converted to text-only [MessageDraft] through this cast.
 */
fun Job.toMessageDraft(): MessageDraft? = when (this) {
    is MessageSendJob -> MessageDraft(
        channelId = channelId,
        clientNonce = clientNonce,
        content = content,
        media = null,
        replyTo = replyToId,
    )
    is MediaUploadJob -> null // MediaUploadJob drafts can't be converted to text-only MessageDraft
    else -> null
}
