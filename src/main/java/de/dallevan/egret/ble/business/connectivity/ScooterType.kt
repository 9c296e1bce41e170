/*
 * Lists two scooter variants, DEFAULT and EY, carrying no data.
 */
package de.dallevan.egret.ble.business.connectivity

enum class ScooterType {
    DEFAULT,
    EY
}
