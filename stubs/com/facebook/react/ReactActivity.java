// Stand-in for React Native's ReactActivity (react-android): a plain Activity that builds its delegate in onCreate and sends back presses to invokeDefaultOnBackPressed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** Activity's own back press: finishes the activity. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
