// Stand-in for androidx.credentials' CredentialManager together with the sign-in service behind it: it answers
// a sign-in-with-Google request, on the executor given, with a Google ID token credential for one local account.
// The token is built from the request (audience = the web client id, nonce = the request's nonce) and is
// unsigned (alg "none"): nothing here can sign as Google, so no server may accept it. A request whose signal is
// cancelled by the time it is answered answers with a cancellation; clearing the session always succeeds.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialManager private constructor() {
  fun getCredentialAsync(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) = executor.execute {
    if (cancellationSignal?.isCanceled == true) return@execute callback.onError(GetCredentialCancellationException())
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().first()
    val data = Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(option)) }
    callback.onResult(GetCredentialResponse(CustomCredential(credentialType, data)))
  }

  fun clearCredentialStateAsync(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) = executor.execute { callback.onResult(null) }

  /** An ID token's header and claims for the local account, base64url-encoded and joined with an empty signature. */
  private fun idToken(option: GetSignInWithGoogleOption): String {
    val now = System.currentTimeMillis() / 1000
    val header = JSONObject().put("alg", "none").put("typ", "JWT")
    val claims = JSONObject()
      .put("iss", "https://accounts.google.com")
      .put("aud", option.serverClientId)
      .put("sub", ACCOUNT_ID)
      .put("email", ACCOUNT_EMAIL)
      .put("email_verified", true)
      .put("iat", now)
      .put("exp", now + 3600)
    option.nonce?.let { claims.put("nonce", it) }
    val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    return listOf(header, claims).joinToString(".", postfix = ".") {
      Base64.encodeToString(it.toString().toByteArray(), flags)
    }
  }

  companion object {
    private const val ACCOUNT_ID = "100000000000000000001"
    private const val ACCOUNT_EMAIL = "local.account@example.com"

    /** The type of credential the service answers with: a Google ID token unless a caller sets another. */
    @Volatile
    var credentialType = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL

    fun create(context: Context) = CredentialManager()
  }
}
