/*
 * Applies React Native prop updates to a raster tile source view by matching each prop name and
 * calling the view manager's setter for it. Numeric props arrive as Double and are converted to
 * int, and names that match no case go to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class MLRNRasterSourceManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & MLRNRasterSourceManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
    public MLRNRasterSourceManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        // Defaults when a prop is cleared to null: tile size 512, minzoom and maxzoom -1.
        switch (propName) {
            case "attribution":
                mViewManager.setAttribution(view, value != null ? (String) value : null);
                return;
            case "id":
                mViewManager.setId(view, value != null ? (String) value : null);
                return;
            case "maxzoom":
                // intValue truncates, so a zoom of 14.7 is passed as 14.
                mViewManager.setMaxzoom(view, value != null ? ((Double) value).intValue() : -1);
                return;
            case "minzoom":
                mViewManager.setMinzoom(view, value != null ? ((Double) value).intValue() : -1);
                return;
            case "scheme":
                // There is no null check here; casting null succeeds, so a cleared scheme reaches
                // the setter as null.
                mViewManager.setScheme(view, (String) value);
                return;
            case "tileSize":
                // A tile size of 256.0 is passed as 256.
                mViewManager.setTileSize(view, value != null ? ((Double) value).intValue() : 512);
                return;
            case "tiles":
                // As with scheme, a null value is passed on as a null ReadableArray.
                mViewManager.setTiles(view, (ReadableArray) value);
                return;
            case "url":
                mViewManager.setUrl(view, value != null ? (String) value : null);
                return;
            default:
                super.setProperty(view, propName, value);
                return;
        }
    }
}
