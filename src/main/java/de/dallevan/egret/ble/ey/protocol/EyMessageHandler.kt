/*
 * Callback contract that EyFunctionDecoder calls once for each recognised frame, with one method
 * per function code. Most methods receive the parsed payload object. Vendor info and BMS version
 * both arrive as EyVersionData, built by different parsers. Calls happen on whatever thread feeds
 * the decoder.
 */
package de.dallevan.egret.ble.ey.protocol

import de.dallevan.egret.ble.ey.protocol.eyData.EyBasicData
import de.dallevan.egret.ble.ey.protocol.eyData.EyGearSwitchData
import de.dallevan.egret.ble.ey.protocol.eyData.EyMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EySerialData
import de.dallevan.egret.ble.ey.protocol.eyData.EyTotalMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EyVersionData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateEndData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdatePacketResponseData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateReadinessData

interface EyMessageHandler {
    fun onBasicDataReceived(basicData: EyBasicData)
    fun onVendorInfoReceived(vendorInfo: EyVersionData)
    fun onBmsVersionReceived(bmsVersion: EyVersionData)
    /**
     * The capacity and cycle callbacks get plain Int values taken from the parsed payload.
     */
    fun onBatteryRemainingCapacityReceived(capacity: Int)
    fun onBatteryTotalCapacityReceived(capacity: Int)
    fun onBatteryCyclesReceived(cycles: Int)
    fun onSerialNumberReceived(serialData: EySerialData)
    fun onGearSwitchReceived(gearSwitchData: EyGearSwitchData)
    fun onMileageReceived(mileage: EyMileageData)
    fun onTotalMileageReceived(totalMileage: EyTotalMileageData)
    fun onUpdateReadinessReceived(updateReadiness: EyUpdateReadinessData)
    fun onUpdatePacketResponseReceived(updatePacketResponse: EyUpdatePacketResponseData)
    fun onUpdateEndReceived(updateEndResponse: EyUpdateEndData)
}
