/*
 * Exposes Google sign-in to JavaScript as an Expo module, using Credential Manager to fetch a
 * Google ID token and to clear stored credential state. signInAsync checks its inputs, stores a
 * CancellationSignal in pending, and settles the promise from the callback. clearSessionAsync and
 * module destruction cancel that signal. Both functions run on the main queue and receive
 * callbacks on the main executor, so pending is read and written on the main thread.
 */
package com.raldatro.auth

import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DriftAuthModule : Module() {
  /**
   * Signal of the one open sign-in request, or null when none is open; each callback compares its
   * own signal with this field to know whether its request is still current.
   */
  private var pending: CancellationSignal? = null

  override fun definition() = ModuleDefinition {
    Name("DriftAuth")

    AsyncFunction("signInAsync") { webClientId: String, nonce: String, promise: Promise ->
      val activity = appContext.currentActivity ?: run {
        promise.reject("GOOGLE_NO_ACTIVITY", "Open Raldatro to sign in.", null)
        return@AsyncFunction
      }
      // A second call while a request is open is rejected, not queued.
      if (pending != null) {
        promise.reject("GOOGLE_BUSY", "Google sign-in is already open.", null)
        return@AsyncFunction
      }
      // matches() needs the whole nonce to fit, so exactly 43 characters from letters, digits,
      // underscore and hyphen; 42 or 44 characters fail.
      if (
        !webClientId.endsWith(".apps.googleusercontent.com") ||
        !Regex("[A-Za-z0-9_-]{43}").matches(nonce)
      ) {
        promise.reject("GOOGLE_CONFIGURATION", "Google sign-in is not configured.", null)
        return@AsyncFunction
      }
      val option = GetSignInWithGoogleOption.Builder(webClientId).setNonce(nonce).build()
      val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
      val signal = CancellationSignal()
      // Set before the call so any later callback can compare against it.
      pending = signal
      CredentialManager.create(activity).getCredentialAsync(
        activity,
        request,
        signal,
        ContextCompat.getMainExecutor(activity),
        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
          override fun onResult(result: GetCredentialResponse) {
            // A request that was cancelled or replaced resolves without a token.
            if (pending != signal) {
              promise.resolve(null)
              return
            }
            // Cleared before parsing so a new sign-in can start even if parsing below throws.
            pending = null
            val credential = result.credential
            // A non-Google credential and a failure inside createFrom both end in the same
            // GOOGLE_INVALID_CREDENTIAL rejection.
            try {
              if (
                credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
              ) throw IllegalStateException("Unexpected credential")
              promise.resolve(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } catch (_: Exception) {
              promise.reject("GOOGLE_INVALID_CREDENTIAL", "Google sign-in could not be completed. Try again.", null)
            }
          }

          override fun onError(error: GetCredentialException) {
            if (pending != signal) {
              promise.resolve(null)
              return
            }
            pending = null
            // A dismissed sheet resolves null, like a stale request, so callers see no token
            // rather than an error.
            if (error is GetCredentialCancellationException) promise.resolve(null)
            else promise.reject(
              "GOOGLE_SIGN_IN_FAILED",
              "Google sign-in could not be completed. Check your Google account and try again.",
              null,
            )
          }
        },
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clearSessionAsync") { promise: Promise ->
      pending?.cancel()
      pending = null
      val context = appContext.reactContext ?: run {
        promise.resolve(null)
        return@AsyncFunction
      }
      CredentialManager.create(context).clearCredentialStateAsync(
        ClearCredentialStateRequest(),
        null,
        ContextCompat.getMainExecutor(context),
        object : CredentialManagerCallback<Void?, ClearCredentialException> {
          override fun onResult(result: Void?) = promise.resolve(null)
          // Errors are ignored, so clearing always resolves null.
          override fun onError(error: ClearCredentialException) = promise.resolve(null)
        },
      )
    }.runOnQueue(Queues.MAIN)

    // Any callback arriving after teardown finds pending changed and resolves null.
    OnDestroy { pending?.cancel(); pending = null }
  }
}
