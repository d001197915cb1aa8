/*
 * Applies React Native prop updates to a map layer view by matching each prop name and calling the
 * view manager's setter for it. The raw value is first converted to the setter's type: strings are
 * cast, numbers arrive as Double, and filter and style are wrapped as dynamic values. Names that
 * match no case go to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class MLRNLayerManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & MLRNLayerManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
    public MLRNLayerManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        switch (propName) {
            case "afterId":
                // A null value stays null, and any value that is not a String would fail the cast
                // with ClassCastException.
                mViewManager.setAfterId(view, value != null ? (String) value : null);
                return;
            case "beforeId":
                mViewManager.setBeforeId(view, value != null ? (String) value : null);
                return;
            case "filter":
                // The value is wrapped even when it is null, so the setter always receives a
                // Dynamic and must check it for null itself.
                mViewManager.setFilter(view, new DynamicFromObject(value));
                return;
            case "id":
                mViewManager.setId(view, value != null ? (String) value : null);
                return;
            case "layerIndex":
                // intValue truncates toward zero, so 2.9 becomes layer index 2, and a null value
                // becomes 0.
                mViewManager.setLayerIndex(view, value != null ? ((Double) value).intValue() : 0);
                return;
            case "layerType":
                mViewManager.setLayerType(view, value != null ? (String) value : null);
                return;
            case "maxzoom":
                mViewManager.setMaxzoom(view, value != null ? ((Double) value).doubleValue() : 0.0d);
                return;
            case "minzoom":
                mViewManager.setMinzoom(view, value != null ? ((Double) value).doubleValue() : 0.0d);
                return;
            case "reactStyle":
                mViewManager.setReactStyle(view, new DynamicFromObject(value));
                return;
            case "source":
                mViewManager.setSource(view, value != null ? (String) value : null);
                return;
            case "sourceLayer":
                mViewManager.setSourceLayer(view, value != null ? (String) value : null);
                return;
            default:
                super.setProperty(view, propName, value);
                return;
        }
    }
}
