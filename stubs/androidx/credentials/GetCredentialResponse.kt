// Stand-in for androidx.credentials' GetCredentialResponse: the credential a sign-in request answers with.
package androidx.credentials

class GetCredentialResponse(val credential: Credential)
