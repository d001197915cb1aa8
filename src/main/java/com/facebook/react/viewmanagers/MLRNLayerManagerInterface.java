/*
 * Declares one setter per layer prop for a view manager whose views are T. Each setter receives
 * the view and the prop value. Ids and names may be null, zoom bounds are doubles, the index is an
 * int, and the filter and style arrive as Dynamic.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Dynamic;

/** The typed layer prop setters that MLRNLayerManagerDelegate calls on a layer view manager. */
public interface MLRNLayerManagerInterface<T extends View> {
    void setAfterId(T view, @Nullable String value);

    void setBeforeId(T view, @Nullable String value);

    void setFilter(T view, Dynamic value);

    void setId(T view, @Nullable String value);

    void setLayerIndex(T view, int value);

    void setLayerType(T view, @Nullable String value);

    void setMaxzoom(T view, double value);

    void setMinzoom(T view, double value);

    void setReactStyle(T view, Dynamic value);

    void setSource(T view, @Nullable String value);

    void setSourceLayer(T view, @Nullable String value);
}
