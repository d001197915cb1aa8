/*
 * Checks that the generated MapLibre delegates route each prop name to the matching setter of the
 * example managers. Numbers from JavaScript arrive as doubles and are converted to each setter's
 * type; a null resets a prop to the delegate's default. Names that neither interface declares fall
 * through to the base view manager. MapPropsView records each setter call so the tests compare the
 * resulting `props` map.
 */
package com.facebook.react.viewmanagers

import com.facebook.react.bridge.ReadableArray
import examples.ExampleLayerManager
import examples.ExampleRasterSourceManager
import examples.MapPropsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MLRNDelegatesTest {
  private val view = MapPropsView(RuntimeEnvironment.getApplication())

  @Test
  fun layerDelegateRoutesConvertsAndFallsThrough() {
    val delegate = ExampleLayerManager().delegate
    val filter = ReadableArray { arrayListOf<Any>("==", "class", "motorway") }
    val strings = listOf("afterId", "beforeId", "id", "layerType", "source", "sourceLayer")
    strings.forEach { delegate.setProperty(view, it, "$it-value") }
    mapOf("filter" to filter, "reactStyle" to mapOf("lineWidth" to 2.0), "layerIndex" to 3.9, "maxzoom" to 18.5, "minzoom" to 2.0)
      .forEach { (name, value) -> delegate.setProperty(view, name, value) }
    // `filter` and `reactStyle` are left out because they are stored as the Dynamic wrappers the
    // delegate passes. `layerIndex` 3.9 becomes Int 3, while the zooms stay doubles.
    assertEquals(strings.associateWith { "$it-value" } + mapOf("layerIndex" to 3, "maxzoom" to 18.5, "minzoom" to 2.0),
      view.props - "filter" - "reactStyle")

    (strings + listOf("filter", "reactStyle", "layerIndex", "maxzoom", "minzoom")).forEach { delegate.setProperty(view, it, null) }
    // Null resets the strings to null, `layerIndex` to 0 and both zooms to 0.0.
    assertEquals(strings.associateWith { null } + mapOf("layerIndex" to 0, "maxzoom" to 0.0, "minzoom" to 0.0),
      view.props - "filter" - "reactStyle")

    // Not a layer prop, so the base manager handles it. It sets the view's alpha and leaves
    // `props` untouched.
    delegate.setProperty(view, "opacity", 0.25)
    assertEquals(0.25f, view.alpha)
    assertTrue("opacity" !in view.props)
  }

  @Test
  fun rasterSourceDelegateRoutesAndConverts() {
    val delegate = ExampleRasterSourceManager().delegate
    val tiles = ReadableArray { arrayListOf<Any>("https://tiles.example.com/{z}/{x}/{y}.png") }
    mapOf("attribution" to "© contributors", "id" to "roads", "scheme" to "tms", "url" to "https://example.com/tiles.json",
      "maxzoom" to 17.0, "minzoom" to 1.6, "tileSize" to 256.0, "tiles" to tiles)
      .forEach { (name, value) -> delegate.setProperty(view, name, value) }
    // Raster zooms and tile size are Ints, so 1.6 becomes 1 and 256.0 becomes 256. The tiles array
    // arrives as a list.
    assertEquals(mapOf("attribution" to "© contributors", "id" to "roads", "scheme" to "tms",
      "url" to "https://example.com/tiles.json", "maxzoom" to 17, "minzoom" to 1, "tileSize" to 256,
      "tiles" to listOf("https://tiles.example.com/{z}/{x}/{y}.png")), view.props)

    view.props.keys.toList().forEach { delegate.setProperty(view, it, null) }
    // Cleared raster zooms become −1 and the tile size 512.
    assertEquals(mapOf("attribution" to null, "id" to null, "scheme" to null, "url" to null, "maxzoom" to -1,
      "minzoom" to -1, "tileSize" to 512, "tiles" to null), view.props)
  }
}
