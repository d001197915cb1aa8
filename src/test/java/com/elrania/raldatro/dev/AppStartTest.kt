/*
 * Starts the app through JsApp under Robolectric and checks what a launch leaves behind: the
 * application class, the activity's theme and app name, a resumed lifecycle and a module host
 * pointing at that activity. It also checks that a back press finishes the activity.
 */
package com.elrania.raldatro.dev

import com.elrania.raldatro.testing.JsApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsResumedWithThemeAndModules() {
    val app = JsApp()
    val activity = app.activity.get()
    assertTrue(activity.application is MainApplication)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals("Raldatro", activity.getString(R.string.app_name))
    assertTrue(activity.lifecycle.currentState.name == "RESUMED")
    assertEquals(activity, app.host.currentActivity)
  }

  @Test
  fun backFinishesAboveApi30() {
    val activity = JsApp().activity.get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
