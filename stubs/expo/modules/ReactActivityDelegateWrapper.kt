// Stand-in for Expo's ReactActivityDelegateWrapper (expo): a ReactActivityDelegate that wraps the app's delegate.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(activity: ReactActivity, isNewArchitectureEnabled: Boolean, val delegate: ReactActivityDelegate) :
    ReactActivityDelegate(activity, delegate.mainComponentName)
