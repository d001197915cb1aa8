// Stand-in for the Google ID library's GoogleIdTokenCredential: reads the Google ID token out of a custom
// credential's data.
package com.google.android.libraries.identity.googleid

import android.os.Bundle

class GoogleIdTokenCredential private constructor(val idToken: String) {
  companion object {
    const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

    /** The key under which a credential's data holds the token. */
    const val BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

    fun createFrom(data: Bundle) =
      GoogleIdTokenCredential(requireNotNull(data.getString(BUNDLE_KEY_ID_TOKEN)) { "The data holds no ID token." })
  }
}
