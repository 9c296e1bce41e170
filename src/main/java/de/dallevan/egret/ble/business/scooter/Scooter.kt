/*
 * Holds one scooter's state as read from JSON, with a Moshi adapter generated at compile time.
 * Only id, identifier and serialNumber are non-null; every other reading may be absent.
 */
package de.dallevan.egret.ble.business.scooter

import com.squareup.moshi.JsonClass

/**
 * The generated adapter turns a missing or null value into null for nullable fields. It fails
 * decoding when a non-null field is missing.
 */
@JsonClass(generateAdapter = true)
data class Scooter(
    val id: Int,
    val identifier: String,
    val model: String?,
    val serialNumber: String,
    val batteryLevel: Int?,
    val hektometers: Int?,
    val hektometersEco: Int?,
    val hektometersTour: Int?,
    val hektometersSport: Int?,
    val hektometersTrip: Int?,
    val software: String?,
    val firmware: String?,
    val hardware: String?,
    val batteryFirmware: String?,
    val batteryCycles: Int?,
    val batteryFullChargeCapacity: Int?,
    val speedLimit: Int?,
    val speedUnit: String?,
    val rangeEco: Int?,
    val rangeTour: Int?,
    val rangeSport: Int?,
    val lastDrivingMode: Int?,
    val bluetoothChipType: String?,
    val bluetoothChipVersion: String?,
    val errorCode: Int?,
    val updatedAt: String?
)
