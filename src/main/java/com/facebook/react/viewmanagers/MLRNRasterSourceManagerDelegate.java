package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * Routes raster source props by name to typed setters; numeric props come in as Double and are
 * converted to int.
 */
public class MLRNRasterSourceManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & MLRNRasterSourceManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
    public MLRNRasterSourceManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        // Defaults applied when a prop is cleared to null: tile size 512 and minzoom -1; maxzoom
        // below uses -1 too.
        int tileSize = 512;
        int minzoom = -1;
        String id = null;
        switch (propName) {
            case "attribution":
                ((MLRNRasterSourceManagerInterface) this.mViewManager).setAttribution(view, value != null ? (String) value : null);
                return;
            case "id":
                MLRNRasterSourceManagerInterface rasterSourceManager = (MLRNRasterSourceManagerInterface) this.mViewManager;
                if (value != null) {
                    id = (String) value;
                }
                rasterSourceManager.setId(view, id);
                return;
            case "maxzoom":
                ((MLRNRasterSourceManagerInterface) this.mViewManager).setMaxzoom(view, value != null ? ((Double) value).intValue() : -1);
                return;
            case "minzoom":
                if (value != null) {
                    minzoom = ((Double) value).intValue();
                }
                ((MLRNRasterSourceManagerInterface) this.mViewManager).setMinzoom(view, minzoom);
                return;
            case "scheme":
                ((MLRNRasterSourceManagerInterface) this.mViewManager).setScheme(view, (String) value);
                return;
            case "tileSize":
                MLRNRasterSourceManagerInterface tileSizeManager = (MLRNRasterSourceManagerInterface) this.mViewManager;
                if (value != null) {
                    // The Double from JavaScript is truncated, e.g. 256.0 gives 256.
                    tileSize = ((Double) value).intValue();
                }
                tileSizeManager.setTileSize(view, tileSize);
                return;
            case "tiles":
                ((MLRNRasterSourceManagerInterface) this.mViewManager).setTiles(view, (ReadableArray) value);
                return;
            case "url":
                ((MLRNRasterSourceManagerInterface) this.mViewManager).setUrl(view, value != null ? (String) value : null);
                return;
            default:
                // Any other prop name goes to the base delegate's handling.
                super.setProperty(view, propName, value);
                return;
        }
    }
}
