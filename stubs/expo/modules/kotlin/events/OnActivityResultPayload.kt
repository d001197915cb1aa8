// Stand-in for Expo's OnActivityResultPayload (expo-modules-core): an activity result handed to modules.
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
