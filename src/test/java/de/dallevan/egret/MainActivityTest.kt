/*
 * Checks under Robolectric that the launcher intent of de.dallevan.egret opens MainActivity, that
 * the splash screen has registered that same instance by the time onActivityCreated is dispatched,
 * that the Expo wrapper holds a DefaultReactActivityDelegate for component "main", and that back
 * press finishes the activity.
 */
package de.dallevan.egret

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsFromLauncherWithSplashAndMainDelegateAndFinishesOnBack() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage("de.dallevan.egret")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        var splashAtCreate: Activity? = null
        // Registered before the activity is built, so its create callback is not missed;
        // splashAtCreate stays null if that callback never fires.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Dispatched from Activity.onCreate, i.e. from MainActivity's super.onCreate.
            override fun onActivityCreated(a: Activity, b: Bundle?) { splashAtCreate = SplashScreenManager.registeredActivity }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })

        // setup() runs create, start, post-create, resume and visible, so all of onCreate has run
        // before the checks.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        // assertSame is used because the splash must hold this exact instance, not merely an equal
        // one.
        assertSame(activity, splashAtCreate)
        val delegate = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).delegate
        assertTrue(delegate is DefaultReactActivityDelegate)
        assertEquals("main", delegate.mainComponentName)
        activity.onBackPressed()
        // isFinishing is only true after finish(), so merely moving the task to the back would
        // fail here.
        assertTrue(activity.isFinishing)
    }
}
