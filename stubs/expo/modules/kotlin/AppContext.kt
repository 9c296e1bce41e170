// Stand-in for Expo's AppContext (expo-modules-core): what the host hands a module; here only its React context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
