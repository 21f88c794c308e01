package app.chat2

import android.content.Intent
import androidx.core.content.ContextCompat
import app.chat.ChatViewModel
import app.jobs.MediaUploadJob
import app.jobs.MessageSendJob
import app.messaging.MessageDraft
import com.midedor.app.service.MediaUploadForegroundService
import ui.layout.ChatContext
import versioning.FileSource

suspend fun mediaUploadCoroutine(ctx: ChatContext, cmd: JobRequest) {
    val holder = ctx.jobRepositoryHolder
    // Throws ClassCastException if the command is not an EnqueueJob.
    val fileJob = (cmd as EnqueueJob).job

    // Only a MessageSendJob yields a draft, so every other job takes the view model path below.
    val draft: MessageDraft? = when (fileJob) {
        is MessageSendJob -> MessageDraft(
            channelId = fileJob.channelId,
            content = fileJob.content,
            replyTo = fileJob.replyToId,
            clientNonce = fileJob.clientNonce,
        )
        else -> null
    }

    if (holder != null && draft != null) {
        // Holder present: enqueue a send job built from the draft
        val sendJob = MessageSendJob(
            channelId = draft.channelId,
            content = draft.content,
            replyToId = draft.replyTo,
            clientNonce = draft.clientNonce,
            idempotencyKey = (fileJob as MessageSendJob).idempotencyKey,
        )
        // The rebuilt job keeps the original client nonce and idempotencyKey.
        holder.jobRepository.jobRepository.enqueue(sendJob)
    } else {
        // Otherwise hand the job to the view model's job manager
        val vm = (ctx.fileSource as FileSource).viewModel as ChatViewModel
        vm.jobManager.enqueue(fileJob)
        if (fileJob is MediaUploadJob) {
            // Media uploads are started in a foreground service
            vm.appContext?.run {
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, MediaUploadForegroundService::class.java),
                )
            }
        }
    }
}
