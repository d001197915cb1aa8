/*
 * Declares one setter per raster source prop for a view manager whose views are T. Zoom bounds and
 * tile size are ints, tiles arrive as a ReadableArray, and any string or the array may be null.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;

/** The typed raster source prop setters that MLRNRasterSourceManagerDelegate calls on a view manager. */
public interface MLRNRasterSourceManagerInterface<T extends View> {
    void setAttribution(T view, @Nullable String value);

    void setId(T view, @Nullable String value);

    void setMaxzoom(T view, int value);

    void setMinzoom(T view, int value);

    void setScheme(T view, @Nullable String value);

    void setTileSize(T view, int value);

    void setTiles(T view, @Nullable ReadableArray value);

    void setUrl(T view, @Nullable String value);
}
