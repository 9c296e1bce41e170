@file:JvmName("H810xOtaResponseParserKt")

package de.dallevan.egret.ble.business.firmware.h810x

/**
 * Shorthand for H810xOtaResponseParser.parse on the receiving array.
 */
fun ByteArray.toH810xOtaResponse(): H810xOtaResponse = H810xOtaResponseParser.parse(this)
