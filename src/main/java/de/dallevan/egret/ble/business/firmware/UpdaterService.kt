/*
 * Runs as a foreground service that shows toasts when it starts and when it is destroyed.
 * onStartCommand builds a notification and then calls startForeground with it. On Android O and
 * later it first registers a notification channel. It asks the system to recreate the service if
 * it is killed, and it refuses binding.
 */
package de.dallevan.egret.ble.business.firmware

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.java.KoinJavaComponent

private val TAG = "UpdaterService"

class UpdaterService : Service() {
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    private val updater: Updater by KoinJavaComponent.inject(Updater::class.java)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show()

        val manager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val builder: Notification.Builder
        val notification: Notification

        // Android O and later require a registered channel for the notification, so the channel is
        // created before the builder that names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("firmware_channel", "Firmware Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
            builder = Notification.Builder(this, "firmware_channel")
            notification = builder.setContentTitle("Title")
                .setContentText("Text")
                .build()
        } else {
            builder = Notification.Builder(this)
            notification = builder.setContentTitle("Title")
                .setContentText("Text")
                .build()
        }

        // The notification must already be built here, because startForeground needs it.
        startForeground(111, notification)

        // START_STICKY lets the system recreate the service after killing it.
        return START_STICKY
    }

    override fun onDestroy() {
        Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show()
    }

    private fun showError(e: Throwable) {
        Log.e(TAG, e.message, e)
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
