// Stand-in for React Native's DefaultNewArchitectureEntryPoint (react-android): only its fabricEnabled flag, off until the (absent) host loads it.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = false
}
