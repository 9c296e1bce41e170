// Stand-in for React Native's ReactActivityDelegate (react-android): the activity's delegate for its main component.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }
}
