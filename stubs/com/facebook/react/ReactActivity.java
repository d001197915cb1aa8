// Stand-in for React Native's ReactActivity: the activity that hosts React, a LifecycleOwner like the real
// one, handing its lifecycle, activity results and back presses to its delegate.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Extends plain Activity and keeps its own Lifecycle, unlike React Native's ReactActivity, which
 * extends AppCompatActivity and gets its Lifecycle from androidx.
 */
public abstract class ReactActivity extends Activity implements LifecycleOwner {
  private final ReactActivityLifecycle lifecycle = new ReactActivityLifecycle(this);
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
    lifecycle.handle(Lifecycle.Event.ON_CREATE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    lifecycle.handle(Lifecycle.Event.ON_START);
  }

  @Override
  protected void onResume() {
    super.onResume();
    lifecycle.handle(Lifecycle.Event.ON_RESUME);
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    lifecycle.handle(Lifecycle.Event.ON_PAUSE);
    delegate.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    lifecycle.handle(Lifecycle.Event.ON_STOP);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    lifecycle.handle(Lifecycle.Event.ON_DESTROY);
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    if (!delegate.onBackPressed()) invokeDefaultOnBackPressed();
  }

  /** What back does when JavaScript does not handle it. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
