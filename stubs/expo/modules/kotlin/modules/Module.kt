// Stand-in for Expo's module runtime (expo-modules-core), the host that loads the app's Expo modules
// and joins them to JavaScript; it can't run here. It keeps what a module's definition declares, so that
// the host's part (an example or a test acting as the JS side) can call its functions by name with
// JS-like arguments (numbers as Double) and receive the events that it declares and sends.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import kotlinx.coroutines.runBlocking
import kotlin.reflect.KClass

abstract class Module {
    lateinit var appContext: AppContext
    private var loaded: ModuleDefinitionData? = null
    private var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

    abstract fun definition(): ModuleDefinitionData

    /** The host's part: loads the module with [context] and hands each declared event to [onEvent]. */
    fun load(context: Context, onEvent: (String, Map<String, Any?>?) -> Unit): ModuleDefinitionData {
        appContext = AppContext(context)
        this.onEvent = onEvent
        return definition().also { loaded = it }
    }

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        val definition = loaded ?: return
        if (name in definition.events) onEvent(name, body)
    }
}

class ModuleDefinitionData(val name: String, val events: Set<String>, private val functions: Map<String, (List<Any?>) -> Any?>) {
    /** Calls the function [name] as JavaScript does; an async function's promise is awaited. */
    fun call(name: String, vararg args: Any?): Any? =
        (functions[name] ?: throw IllegalArgumentException("No function $name in ${this.name}"))(args.toList())
}

class AsyncFunctionBuilder(val name: String, val builder: ModuleDefinitionBuilder)

class ModuleDefinitionBuilder(val module: Module) {
    private var name = module.javaClass.simpleName
    private val events = mutableSetOf<String>()
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) { this.name = name }

    fun Events(vararg names: String) { events += names }

    fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }

    inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args -> body(fromJs(args.getOrNull(0), P0::class) as P0) }
    }

    inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
        functions[name] = { args -> body(fromJs(args.getOrNull(0), P0::class) as P0, fromJs(args.getOrNull(1), P1::class) as P1) }
    }

    fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, this)

    fun build() = ModuleDefinitionData(name, events, functions)

    /** The conversion that the JS bridge does: JavaScript numbers arrive as Double. */
    fun fromJs(value: Any?, type: KClass<*>): Any? = when {
        value is Number && type == Int::class -> value.toInt()
        value is Number && type == Long::class -> value.toLong()
        value is Number && type == Double::class -> value.toDouble()
        value is Number && type == Float::class -> value.toFloat()
        else -> value
    }

    fun runAsync(body: suspend () -> Any?): Any? = runBlocking { body() }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder(this).apply(block).build()
