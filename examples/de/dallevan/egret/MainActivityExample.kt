/*
 * Starts the app's launcher activity from its own launch intent under Robolectric and prints what
 * each stage shows: the component that was resolved, whether the splash screen is registered when
 * onCreate is reported, which activity resumed, the delegate chain with its main component name,
 * and whether a back press finishes the activity. The callbacks are registered before the activity
 * is built, because setup() runs create, start and resume in one go.
 */
package de.dallevan.egret

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as a launcher does (under Robolectric) and prints what happens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityExample {
    @Test
    fun start() {
        // The !! fails the test at once if the package has no launcher entry.
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("de.dallevan.egret")!!
        println("launcher entry: ${launch.component!!.flattenToShortString()}")
        // The cast is unchecked, so a launcher activity that is not a ReactActivity is not caught
        // here.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<ReactActivity>
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Identity comparison: true only if the splash screen was registered on this activity
            // before the created callback ran.
            override fun onActivityCreated(a: Activity, b: Bundle?) =
                println("Activity.onCreate: splash screen already registered on it: ${SplashScreenManager.registeredActivity === a}")
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) = println("resumed: ${a.javaClass.name}")
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Throws if the delegate is not a ReactActivityDelegateWrapper.
        val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        // The superclass of the wrapped delegate's class names the type it extends.
        println("delegate: ${wrapper.javaClass.simpleName} wrapping ${wrapper.delegate.javaClass.superclass.simpleName}" +
            " for component \"${wrapper.delegate.mainComponentName}\"")
        activity.onBackPressed()
        println("back press on SDK ${android.os.Build.VERSION.SDK_INT}: finishing = ${activity.isFinishing}")
    }
}
