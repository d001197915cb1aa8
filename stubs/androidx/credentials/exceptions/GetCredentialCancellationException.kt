// Stand-in for androidx.credentials' GetCredentialCancellationException: the sign-in request was cancelled.
package androidx.credentials.exceptions

class GetCredentialCancellationException(message: String? = null) : GetCredentialException(message)
