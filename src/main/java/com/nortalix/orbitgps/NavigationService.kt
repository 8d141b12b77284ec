package com.nortalix.orbitgps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * The foreground service that keeps the process alive while navigating, with one ongoing
 * notification that shows the next instruction.
 */
class NavigationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
        startForeground(NOTIF_ID, notification(this, text),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "navigation"
        private const val NOTIF_ID = 1
        private const val EXTRA_TEXT = "text"

        fun start(ctx: Context, text: String) {
            nm(ctx).createNotificationChannel(NotificationChannel(CHANNEL,
                ctx.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW))
            ctx.startForegroundService(Intent(ctx, NavigationService::class.java).putExtra(EXTRA_TEXT, text))
        }

        /** Replaces the text of the ongoing notification. */
        fun update(ctx: Context, text: String) {
            nm(ctx).notify(NOTIF_ID, notification(ctx, text))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, NavigationService::class.java))
            nm(ctx).cancel(NOTIF_ID)
        }

        private fun nm(ctx: Context) =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun notification(ctx: Context, text: String): Notification {
            val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)
            return Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build()
        }
    }
}
