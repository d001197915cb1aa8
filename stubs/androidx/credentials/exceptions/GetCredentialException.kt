// Stand-in for androidx.credentials' GetCredentialException: why a sign-in request failed.
package androidx.credentials.exceptions

abstract class GetCredentialException(message: String?) : Exception(message)
