// Stand-in for androidx.credentials' CredentialManagerCallback: how an asynchronous credential call answers.
package androidx.credentials

interface CredentialManagerCallback<R, E : Throwable> {
  fun onResult(result: R)

  fun onError(e: E)
}
