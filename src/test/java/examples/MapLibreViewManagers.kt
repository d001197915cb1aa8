// Example: view managers implementing the two MapLibre prop interfaces, and props set through their delegates
// as React Native sets them (numbers from JavaScript arrive as Double; a cleared prop arrives as null).
package examples

import android.content.Context
import android.view.View
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.BaseViewManager
import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.react.viewmanagers.MLRNLayerManagerDelegate
import com.facebook.react.viewmanagers.MLRNLayerManagerInterface
import com.facebook.react.viewmanagers.MLRNRasterSourceManagerDelegate
import com.facebook.react.viewmanagers.MLRNRasterSourceManagerInterface

/** A layer or source as these managers keep it: each prop given to its manager, by name. */
class MapPropsView(context: Context) : View(context) {
  /**
   * Each setter writes its key here. Once a setter has run, its key is present even when the value
   * is null.
   */
  val props = mutableMapOf<String, Any?>()
}

class ExampleLayerManager :
  BaseViewManager<MapPropsView, LayoutShadowNode>(), MLRNLayerManagerInterface<MapPropsView> {
  /**
   * `setProperty` on this delegate calls the setters below by prop name. Names it does not know go
   * to BaseViewManager, as `opacity` does.
   */
  val delegate = MLRNLayerManagerDelegate<MapPropsView, ExampleLayerManager>(this)

  override fun setAfterId(view: MapPropsView, value: String?) { view.props["afterId"] = value }
  override fun setBeforeId(view: MapPropsView, value: String?) { view.props["beforeId"] = value }
  /**
   * Stored as the Dynamic the delegate passes, not unwrapped.
   */
  override fun setFilter(view: MapPropsView, value: Dynamic) { view.props["filter"] = value }
  override fun setId(view: MapPropsView, value: String?) { view.props["id"] = value }
  /**
   * The delegate converts the JavaScript double, so 3.9 arrives as 3 and a null as 0.
   */
  override fun setLayerIndex(view: MapPropsView, value: Int) { view.props["layerIndex"] = value }
  override fun setLayerType(view: MapPropsView, value: String?) { view.props["layerType"] = value }
  override fun setMaxzoom(view: MapPropsView, value: Double) { view.props["maxzoom"] = value }
  override fun setMinzoom(view: MapPropsView, value: Double) { view.props["minzoom"] = value }
  override fun setReactStyle(view: MapPropsView, value: Dynamic) { view.props["reactStyle"] = value }
  override fun setSource(view: MapPropsView, value: String?) { view.props["source"] = value }
  override fun setSourceLayer(view: MapPropsView, value: String?) { view.props["sourceLayer"] = value }
}

class ExampleRasterSourceManager :
  BaseViewManager<MapPropsView, LayoutShadowNode>(), MLRNRasterSourceManagerInterface<MapPropsView> {
  val delegate = MLRNRasterSourceManagerDelegate<MapPropsView, ExampleRasterSourceManager>(this)

  override fun setAttribution(view: MapPropsView, value: String?) { view.props["attribution"] = value }
  override fun setId(view: MapPropsView, value: String?) { view.props["id"] = value }
  /**
   * Raster zooms are Ints: 1.6 arrives as 1, and a null as −1.
   */
  override fun setMaxzoom(view: MapPropsView, value: Int) { view.props["maxzoom"] = value }
  override fun setMinzoom(view: MapPropsView, value: Int) { view.props["minzoom"] = value }
  override fun setScheme(view: MapPropsView, value: String?) { view.props["scheme"] = value }
  /**
   * A null arrives as 512.
   */
  override fun setTileSize(view: MapPropsView, value: Int) { view.props["tileSize"] = value }
  /**
   * Stored as a list, so `props` compares equal to a plain list. A null stays null.
   */
  override fun setTiles(view: MapPropsView, value: ReadableArray?) { view.props["tiles"] = value?.toArrayList() }
  override fun setUrl(view: MapPropsView, value: String?) { view.props["url"] = value }
}

/** A raster source and a line layer drawn from it, their props set through the delegates. */
fun exampleRoads(context: Context): List<MapPropsView> {
  val sources = ExampleRasterSourceManager()
  val layers = ExampleLayerManager()
  val source = MapPropsView(context)
  val tiles = ReadableArray { arrayListOf<Any>("https://tiles.example.com/{z}/{x}/{y}.png") }
  // The null `maxzoom` becomes −1, and 256.0 and 2.0 become Ints.
  mapOf("id" to "roads-raster", "tiles" to tiles, "tileSize" to 256.0, "minzoom" to 2.0, "maxzoom" to null)
    .forEach { (name, value) -> sources.delegate.setProperty(source, name, value) }
  val layer = MapPropsView(context)
  // `layerIndex` 1.0 becomes Int 1. `opacity` is not a layer prop, so it sets the layer view's
  // alpha to 0.8 and stays out of `props`.
  mapOf("id" to "roads", "source" to "roads-raster", "layerIndex" to 1.0, "minzoom" to 4.0, "opacity" to 0.8)
    .forEach { (name, value) -> layers.delegate.setProperty(layer, name, value) }
  // The source is listed first and the layer drawn from it second.
  return listOf(source, layer)
}
