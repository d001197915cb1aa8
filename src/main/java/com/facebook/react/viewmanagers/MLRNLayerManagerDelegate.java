package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * Maps each prop name sent from JavaScript to the matching typed setter on the view manager; names
 * not listed fall through to the base delegate.
 */
public class MLRNLayerManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & MLRNLayerManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
    public MLRNLayerManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        String id = null;
        switch (propName) {
            case "afterId":
                ((MLRNLayerManagerInterface) this.mViewManager).setAfterId(view, value != null ? (String) value : null);
                return;
            case "beforeId":
                ((MLRNLayerManagerInterface) this.mViewManager).setBeforeId(view, value != null ? (String) value : null);
                return;
            case "filter":
                ((MLRNLayerManagerInterface) this.mViewManager).setFilter(view, new DynamicFromObject(value));
                return;
            case "id":
                MLRNLayerManagerInterface layerManager = (MLRNLayerManagerInterface) this.mViewManager;
                if (value != null) {
                    id = (String) value;
                }
                layerManager.setId(view, id);
                return;
            case "layerIndex":
                ((MLRNLayerManagerInterface) this.mViewManager).setLayerIndex(view, value != null ? ((Double) value).intValue() : 0);
                return;
            case "layerType":
                ((MLRNLayerManagerInterface) this.mViewManager).setLayerType(view, value != null ? (String) value : null);
                return;
            case "maxzoom":
                ((MLRNLayerManagerInterface) this.mViewManager).setMaxzoom(view, value != null ? ((Double) value).doubleValue() : 0.0d);
                return;
            case "minzoom":
                ((MLRNLayerManagerInterface) this.mViewManager).setMinzoom(view, value != null ? ((Double) value).doubleValue() : 0.0d);
                return;
            case "reactStyle":
                ((MLRNLayerManagerInterface) this.mViewManager).setReactStyle(view, new DynamicFromObject(value));
                return;
            case "source":
                ((MLRNLayerManagerInterface) this.mViewManager).setSource(view, value != null ? (String) value : null);
                return;
            case "sourceLayer":
                ((MLRNLayerManagerInterface) this.mViewManager).setSourceLayer(view, value != null ? (String) value : null);
                return;
            default:
                super.setProperty(view, propName, value);
                return;
        }
    }
}
