// Stand-in for androidx.credentials' GetCredentialRequest: the options a sign-in request asks for.
package androidx.credentials

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
  class Builder {
    private val options = mutableListOf<CredentialOption>()

    fun addCredentialOption(credentialOption: CredentialOption) = apply { options += credentialOption }

    fun build() = GetCredentialRequest(options.toList())
  }
}
