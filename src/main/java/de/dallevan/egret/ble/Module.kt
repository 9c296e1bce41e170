/*
 * Declares the Koin dependency graph for the BLE layer: each entry tells Koin how to build one
 * class, and the get() calls inside it resolve that class's constructor arguments by type from the
 * same graph when the instance is first requested. Definitions under single are created once and
 * shared by everything that asks for them, while those under factory are rebuilt on every request.
 */
package de.dallevan.egret.ble

import android.content.Context
import com.polidea.rxandroidble2.RxBleClient
import com.squareup.moshi.Moshi
import de.dallevan.egret.ble.business.connectivity.MacAddressResolver
import de.dallevan.egret.ble.business.connectivity.ScooterProvider
import de.dallevan.egret.ble.business.connectivity.ScooterScanner
import de.dallevan.egret.ble.business.firmware.Updater
import de.dallevan.egret.ble.business.resources.ResourceProvider
import de.dallevan.egret.ble.business.scooter.ScooterRepository
import de.dallevan.egret.ble.business.storage.ScooterDeviceResolver
import de.dallevan.egret.ble.business.storage.ScooterStorage
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.device.DeviceProvider
import de.dallevan.egret.ble.core.pairing.PairingDataConnector
import de.dallevan.egret.ble.core.pairing.PairingService
import de.dallevan.egret.ble.core.precondition.PreconditionService
import de.dallevan.egret.ble.core.scanner.Scanner
import de.dallevan.egret.ble.ey.connector.EyDataRequester
import de.dallevan.egret.ble.wrapper.ConnectWrapper
import de.dallevan.egret.ble.wrapper.EyManager
import de.dallevan.egret.ble.wrapper.H810xManager
import de.dallevan.egret.ble.wrapper.InfoWrapper
import de.dallevan.egret.ble.wrapper.OperationWrapper
import de.dallevan.egret.ble.wrapper.OtaManager
import de.dallevan.egret.ble.wrapper.PairingManager
import de.dallevan.egret.ble.wrapper.PreconditionWrapper
import de.dallevan.egret.ble.wrapper.SettingsWrapper
import de.dallevan.egret.ble.wrapper.SyncManager
import org.koin.dsl.module

val bleModule = module {
    // Context is not defined here, so it must be registered in another module loaded into the same
    // Koin container, or resolving the client fails at runtime.
    single { RxBleClient.create(get<Context>()) }
    single { Scanner(get()) }
    single { PairingService(get(), get(), get(), get()) }
    single { PreconditionService(get()) }
    single { AutoConnector(get(), get(), get(), get(), get(), get(), get()) }
    single { PairingDataConnector(get(), get()) }
    // Registered only under the DeviceProvider type, so callers must ask for DeviceProvider; a
    // request for ScooterProvider itself finds no definition.
    single<DeviceProvider> { ScooterProvider(get(), get(), get()) }
    single { MacAddressResolver(get(), get(), get()) }
    single { ScooterRepository(get(), get()) }
    single { ScooterStorage(get(), get()) }
    single { ScooterDeviceResolver(get(), get(), get()) }
    single { EyDataRequester() }
    single { Moshi.Builder().build() }
    single { ResourceProvider(get()) }
    single { Updater(get()) }
    single { ScooterScanner(get()) }

    // From here on, each injection builds a fresh wrapper, though the singletons it receives are
    // still shared.
    factory { PairingManager(get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { SettingsWrapper(get(), get()) }
    factory { OperationWrapper(get(), get()) }
    factory { InfoWrapper(get(), get()) }
    factory { SyncManager(get(), get(), get(), get(), get()) }
    factory { ConnectWrapper(get(), get(), get()) }
    factory { PreconditionWrapper(get(), get(), get()) }

    // Unlike the wrappers around it, one OtaManager instance is shared by all callers.
    single { OtaManager(get(), get()) }

    factory { EyManager(get(), get(), get()) }
    factory { H810xManager(get(), get()) }
}
