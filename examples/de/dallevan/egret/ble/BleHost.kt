package de.dallevan.egret.ble

import android.os.Looper
import com.polidea.rxandroidble2.RxBleClient
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scooter.standin.StandInBleClient
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part for the Expo module "BleManager" (run under Robolectric): loads BleManagerModule
 * with the application as React context and the stand-in scooters in place of RxBleClient.create,
 * calls its functions by name as the JS side does and keeps every event it sends.
 */
class BleHost(val client: StandInBleClient, private val print: Boolean = false) {
    val events: MutableList<Pair<String, Map<String, Any?>?>> = CopyOnWriteArrayList()
    val module: ModuleDefinitionData

    init {
        bleModule.single<RxBleClient> { client }
        module = BleManagerModule().load(RuntimeEnvironment.getApplication()) { name, body ->
            if (print) println("event $name $body")
            events += name to body
        }
    }

    fun call(name: String, vararg args: Any?): Any? {
        if (print) println("call $name${args.toList()}")
        return module.call(name, *args).also { idle() }
    }

    /**
     * Lets the main looper and the background schedulers run until [done] holds, at most [millis];
     * the main looper's clock goes on with the time waited, so its delays run out.
     */
    fun await(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return done()
    }

    /** Chooses the scooter as the JS side does and connects; fails unless connection_state_changed reaches CONNECTED. */
    fun connectTo(selection: Map<String, Any> = scooterMap()) {
        call("selectScooter", selection)
        call("connect")
        checkNotNull(awaitEvent("connection_state_changed") { it?.get("state") == 2 }) { "not connected: $events" }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun bodies(event: String): List<Map<String, Any?>?> = events.filter { it.first == event }.map { it.second }

    fun awaitEvent(event: String, millis: Long = 5000, matches: (Map<String, Any?>?) -> Boolean = { true }): Map<String, Any?>? {
        await(millis) { bodies(event).any(matches) }
        return bodies(event).lastOrNull(matches)
    }

    /** Koin and the module's guard are process-wide: each run starts them anew. */
    fun close() {
        stopKoin()
        BleManagerModule::class.java.getDeclaredField("koinApp").apply { isAccessible = true }.set(null, null)
    }
}
