package com.midedor.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.midedor.app.R

/**
 * Foreground service that keeps the process (and with it the chat WebSocket) at foreground
 * priority between MainActivity.onResume and onStop, which start and stop it.
 */
class WsKeepAliveService : Service() {

    companion object {
        const val CHANNEL_ID = "midedor_connection"
        private const val NOTIFICATION_ID = 1001

        /** MainActivity starts the service on resume and stops it on stop. */
        fun isKeepAliveNeeded(): Boolean = true
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so startForeground must follow within seconds.
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Соединение", NotificationManager.IMPORTANCE_MIN),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Мидедор")
            .setContentText("Соединение активно")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        return START_NOT_STICKY
    }
}
