/*
 * Exercises the DriftAuth module's `signInAsync` and `clearSessionAsync` through the JavaScript
 * bridge. `signIn` idles the main looper until its call settles. `openSignIn` only posts the call,
 * so the request stays open while a test checks what a second sign-in, a session clear or a host
 * destroy does to it. The CredentialManager used here exposes a settable `credentialType`, which
 * one test changes to get a credential of another type.
 */
package com.raldatro.auth

import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.credentials.CredentialManager
import com.elrania.raldatro.testing.JsApp
import com.elrania.raldatro.testing.Settled
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriftAuthModuleTest {
  private val app = JsApp()
  private val clientId = "1234-abc.apps.googleusercontent.com"
  private val nonce = "Zm9vYmFyLWJhei1xdXV4LTEyMzQ1Njc4OTAtYWJjZGV"

  private fun signIn(id: String = clientId, n: String = nonce) = app.call("DriftAuth", "signInAsync", id, n)

  /** Posts signInAsync without running the main looper; the holder fills once it settles. */
  private fun openSignIn(): Array<Settled?> {
    val out = arrayOfNulls<Settled>(1)
    app.host.call("DriftAuth", "signInAsync", listOf(clientId, nonce), object : Promise {
      override fun resolve(value: Any?) { out[0] = Settled(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) { out[0] = Settled(null, code, message) }
    })
    return out
  }

  @Test
  fun signInResolvesTokenForClientIdAndNonce() {
    val token = signIn().value as String
    // The middle of the three dot-separated parts holds the claims as URL-safe Base64 JSON.
    val claims = JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE)))
    assertEquals(clientId, claims.getString("aud"))
    assertEquals(nonce, claims.getString("nonce"))
  }

  @Test
  fun signInRefusedWithoutActivityOrConfiguration() {
    // A client id of another form and a nonce one character short are both refused as
    // configuration errors.
    assertEquals("GOOGLE_CONFIGURATION", signIn(id = "1234-abc.example.com").code)
    assertEquals("GOOGLE_CONFIGURATION", signIn(n = nonce.dropLast(1)).code)
    // With the activity destroyed there is nothing to sign in from.
    app.activity.pause().stop().destroy()
    assertEquals("GOOGLE_NO_ACTIVITY", signIn().code)
  }

  @Test
  fun secondSignInIsBusyWhileOneIsOpen() {
    val first = openSignIn()
    // This call idles the looper, which also lets the first request settle with its token.
    assertEquals("GOOGLE_BUSY", signIn().code)
    assertTrue(first[0]!!.value is String)
  }

  @Test
  fun clearSessionResolvesNullAndEndsOpenRequest() {
    val open = openSignIn()
    // Clearing the session resolves null and also settles the open request with null.
    assertEquals(Settled(null), app.call("DriftAuth", "clearSessionAsync"))
    assertEquals(Settled(null), open[0])
  }

  @Test
  fun destroyCancelsOpenRequest() {
    val open = openSignIn()
    // The destroy is posted and then run on the main looper, where the module's work runs.
    Handler(Looper.getMainLooper()).post { app.host.destroy() }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Settled(null), open[0])
  }

  @Test
  fun unexpectedCredentialTypeRejectsAndLeavesSignInFree() {
    // A static setting, so `finally` restores the Google token type before later tests run.
    CredentialManager.credentialType = "androidx.credentials.TYPE_PASSWORD_CREDENTIAL"
    try {
      assertEquals("GOOGLE_INVALID_CREDENTIAL", signIn().code)
    } finally {
      CredentialManager.credentialType = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    }
    // A plain sign-in succeeding shows that the rejected request left the module free.
    assertTrue(signIn().value is String)
  }
}
