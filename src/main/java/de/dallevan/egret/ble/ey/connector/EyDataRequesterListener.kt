/*
 * Callback for reporting odometer readings and parsed scooter data.
 */
package de.dallevan.egret.ble.ey.connector

import de.dallevan.egret.ble.business.scooter.Scooter

interface EyDataRequesterListener {

    fun onReadEyOdo(totalMileageKm: Float)

    fun onReadEyScooterData(scooter: Scooter)

}
