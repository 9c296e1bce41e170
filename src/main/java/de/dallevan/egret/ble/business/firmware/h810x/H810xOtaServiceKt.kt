@file:JvmName("H810xOtaServiceKt")

package de.dallevan.egret.ble.business.firmware.h810x

private const val MAX_RETRIES = 3

/**
 * 235 bytes per write, so one 4096-byte page takes 18 chunks.
 */
private const val CHUNK_SIZE = 235

private const val PAGE_SIZE = 4096
