/*
 * Keeps the process in the foreground while media upload jobs remain queued. start() launches the
 * service, and onStartCommand posts an ongoing low-importance notification at once. A single
 * coroutine then polls the job repository's pending count for the media_upload type every two
 * seconds and calls stopSelf when the count reaches zero. Repeated starts reuse a watcher that is
 * still running instead of launching another, and onDestroy cancels the scope so the poll ends
 * with the service.
 */
package com.midedor.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.midedor.app.R
import com.midedor.app.jobs.JobManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

/**
 * Foreground service held while `media_upload` jobs are pending, so an upload keeps running when
 * the user leaves the chat. Stops itself once none are left.
 */
class MediaUploadForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "midedor_uploads"
        private const val NOTIFICATION_ID = 1002
        private const val POLL_MS = 2_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MediaUploadForegroundService::class.java))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watchJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Загрузка медиа", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Мидедор")
            .setContentText("Отправка медиа…")
            .setProgress(0, 0, true)
            .setOngoing(true)
            .build()
        // This runs on every start, not only the first, because each startForegroundService call
        // needs a matching startForeground within the platform's time limit.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        if (watchJob?.isActive != true) {
            watchJob = scope.launch {
                val jobManager = GlobalContext.getOrNull()?.getOrNull<JobManager>()
                // If Koin or the JobManager is not available, the condition is false at once and
                // the service stops straight away. Otherwise a pending count of 3 keeps it polling
                // every 2 seconds until the count reads 0.
                while (jobManager != null && jobManager.repo.countPendingByType("media_upload") > 0L) {
                    delay(POLL_MS)
                }
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
