/*
 * Starts UpdaterService under Robolectric and checks its lifecycle contract: manifest
 * registration, START_STICKY for both a normal and a null restart intent, a foreground
 * notification on its own channel, and toasts on start and destroy. The controller drives create
 * and destroy. onStartCommand is called directly so that both intents are checked on the same
 * instance.
 */
package de.dallevan.egret.ble.business.firmware

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdaterServiceTest {
    @Test
    fun runsInForegroundUntilDestroyed() {
        val intent = Intent(RuntimeEnvironment.getApplication(), UpdaterService::class.java)
        // resolveService returns null unless the manifest declares the service, so this assertion
        // fails first if the declaration is absent.
        assertNotNull(RuntimeEnvironment.getApplication().packageManager.resolveService(intent, 0))
        val controller = Robolectric.buildService(UpdaterService::class.java, intent).create()
        val service = controller.get()

        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
        // Recreated after the system killed it, the sticky service gets no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2))
        assertEquals("service starting", ShadowToast.getTextOfLatestToast())
        // Robolectric records the notification passed to startForeground; its title and text are
        // fixed strings.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("firmware_channel", notification.channelId)
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val manager = service.getSystemService(NotificationManager::class.java)!!
        // The channel must also be registered with NotificationManager, because Android does not
        // post notifications to a channel that does not exist.
        assertEquals("firmware_channel", manager.getNotificationChannel("firmware_channel").id)

        controller.destroy()
        assertEquals("service done", ShadowToast.getTextOfLatestToast())
    }
}
