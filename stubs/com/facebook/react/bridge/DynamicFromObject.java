// Stand-in for React Native's DynamicFromObject: a Dynamic over a prop value as it arrived.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public class DynamicFromObject implements Dynamic {
  private final @Nullable Object mObject;

  public DynamicFromObject(@Nullable Object obj) {
    mObject = obj;
  }

  @Override
  public boolean isNull() {
    return mObject == null;
  }

  @Override
  public ReadableArray asArray() {
    return (ReadableArray) mObject;
  }
}
