/*
 * Runs EyDataRequester against a simulated EY scooter whose basic-data answer is removed, and
 * checks that it still reports an odometer reading and a filled Scooter. Notifications from the
 * connection feed ingestData, and the listener collects the callbacks. The test polls for up to 30
 * seconds until both arrive. Frame counts then show how often each query went out.
 */
package de.dallevan.egret.ble.ey

import de.dallevan.egret.ble.EyScooter
import de.dallevan.egret.ble.business.scooter.Scooter
import de.dallevan.egret.ble.ey.connector.EyDataRequester
import de.dallevan.egret.ble.ey.connector.EyDataRequesterListener
import de.dallevan.egret.ble.ey.protocol.EyFunction
import de.dallevan.egret.ble.utils.toScooter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.Reference

@RunWith(RobolectricTestRunner::class)
class EyDataRequesterTest {
    @Test
    fun unansweredDataFallsBackAfterThreeAttemptsAndEarlyAnswersAreNotAskedFor() {
        val ey = EyScooter()
        // With no answer, the requester has to give up on basic data after its retries and report
        // without it.
        ey.answers.remove(EyFunction.BASIC_DATA.byte)
        // The controller's version query is answered by the meter as well.
        val version = ey.answers.getValue(EyFunction.VENDOR_INFO_QUERY.byte)
        // The controller's answer is followed by the same answer addressed to 0xB3, so the meter's
        // version arrives without being asked for.
        ey.answers[EyFunction.VENDOR_INFO_QUERY.byte] = { version(it) + version(it.copy(deviceAddress = 0xB3.toByte())) }
        val connection = ey.eyConnection()
        val requester = EyDataRequester()
        val notifications = connection.setupStatusNotification().subscribe { requester.ingestData(it) }
        val read = mutableListOf<Any>()
        val listener = object : EyDataRequesterListener {
            override fun onReadEyOdo(totalMileageKm: Float) { read += totalMileageKm }
            override fun onReadEyScooterData(scooter: Scooter) { read += scooter }
        }
        requester.setListener(listener)
        requester.onConnected(connection, ey.selection().toScooter())

        val end = System.currentTimeMillis() + 30_000
        // Polls because the requester calls back on its own schedule; read[1] fails with an index
        // error if only one callback came.
        while (read.size < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
        val scooter = read[1] as Scooter
        assertEquals(1234.5f, read[0])
        assertEquals(listOf(80, "km", 1, "3.4.0", "2.7.0", 12340), with(scooter) {
            listOf(batteryLevel, speedUnit, lastDrivingMode, firmware, software, hektometers) })
        assertEquals(3, ey.frames.count { it[2] == EyFunction.BASIC_DATA.byte })
        // A single vendor-info frame shows that the meter, already answered, was not queried
        // again.
        assertEquals(1, ey.frames.count { it[2] == EyFunction.VENDOR_INFO_QUERY.byte })
        notifications.dispose()
        requester.removeListener()
        // Keeps the listener reachable up to here, so a garbage collection during the test cannot
        // drop callbacks.
        Reference.reachabilityFence(listener) // the requester holds it weakly
    }
}
