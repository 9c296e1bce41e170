/*
 * Fixed identifiers for the Bluetooth LE link: a packet start byte, the UUIDs of a data service
 * with write and notify characteristics, the UUIDs of a separate handshake service, and two
 * advertised-name prefixes.
 */
package de.dallevan.egret.ble.ey.protocol

import java.util.UUID

const val EY_PACKET_START_BYTE = 0x5A.toByte()

val EY_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val EY_WRITE_CHARACTERISTIC: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
val EY_NOTIFY_CHARACTERISTIC: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

val EY_HANDSHAKE_SERVICE: UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e")
val EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC: UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e")
val EY_HANDSHAKE_NOTIFY_CHARACTERISTIC: UUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e")

const val EY_NAME_PREFIX = "EY"
const val EY_NAME_PREFIX_NEW = "YD"
