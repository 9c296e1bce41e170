package de.dallevan.egret.ble.business.communication.battery

// Offset subtracted from the raw temperature value before scaling to degrees Celsius.
internal const val TEMPERATURE_OFFSET = 2740
