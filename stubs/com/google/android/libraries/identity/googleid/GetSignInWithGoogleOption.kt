// Stand-in for the Google ID library's GetSignInWithGoogleOption: asks for a Google ID token for a web client
// id (the token's audience), with an optional nonce that the token carries.
package com.google.android.libraries.identity.googleid

import androidx.credentials.CredentialOption

class GetSignInWithGoogleOption private constructor(val serverClientId: String, val nonce: String?) :
  CredentialOption() {
  class Builder(private val serverClientId: String) {
    private var nonce: String? = null

    fun setNonce(nonce: String?) = apply { this.nonce = nonce }

    fun build() = GetSignInWithGoogleOption(serverClientId, nonce)
  }
}
