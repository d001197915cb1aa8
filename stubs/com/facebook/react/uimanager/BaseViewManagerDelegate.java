// Stand-in for React Native's BaseViewManagerDelegate: sets the props common to every view on the view
// manager it holds (here opacity; other names are ignored, as the real one ignores names it does not know).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode>> {
  protected final U mViewManager;

  public BaseViewManagerDelegate(U viewManager) {
    mViewManager = viewManager;
  }

  public void setProperty(T view, String propName, Object value) {
    if (propName.equals("opacity")) {
      mViewManager.setOpacity(view, value == null ? 1.0f : ((Double) value).floatValue());
    }
  }
}
