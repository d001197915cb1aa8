// Stand-in for React Native's BaseViewManager: the base of view managers, with the one common view prop
// (opacity) that the base delegate routes.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode> {
  public void setOpacity(T view, float opacity) {
    view.setAlpha(opacity);
  }
}
