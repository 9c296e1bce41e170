// Stand-in for Expo's coroutine-backed async functions (expo-modules-core): `AsyncFunction(name) Coroutine { ... }`.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder

/**
 * Unlike Expo, which runs the suspend body on the module's coroutine scope and settles the JS
 * promise later, this registers a function that blocks its caller in runBlocking until the body
 * returns.
 */
inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) {
    builder.functions[name] = { args -> builder.runAsync { body(builder.fromJs(args.getOrNull(0), P0::class) as P0) } }
}

inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0, P1) -> R) {
    builder.functions[name] = { args ->
        builder.runAsync { body(builder.fromJs(args.getOrNull(0), P0::class) as P0, builder.fromJs(args.getOrNull(1), P1::class) as P1) }
    }
}
