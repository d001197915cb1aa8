// Stand-in for androidx.credentials' ClearCredentialException: why clearing the session failed (here it never does).
package androidx.credentials.exceptions

abstract class ClearCredentialException(message: String?) : Exception(message)
