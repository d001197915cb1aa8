// Stand-in for React Native's Dynamic: a prop value whose type is known only when it is read.
package com.facebook.react.bridge;

public interface Dynamic {
  boolean isNull();

  ReadableArray asArray();
}
