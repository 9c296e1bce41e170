@file:JvmName("EyConnectionKt")

package de.dallevan.egret.ble.ey.connector

/**
 * The maximum acceptable size for EY bluetooth packets (in bytes)
 */
const val PACKET_MAX_SIZE = 20
