// Stand-in for Expo's SplashScreenManager (expo-splash-screen): records the activity registered for the splash screen.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    var registeredActivity: Activity? = null
        private set

    fun registerOnActivity(activity: Activity) {
        registeredActivity = activity
    }
}
